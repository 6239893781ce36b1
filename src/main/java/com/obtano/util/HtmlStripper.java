/*
 * Converts HTML into readable plain text through a fixed chain of string passes, and separately
 * pulls a short title out of a page. strip runs the passes in order: whole script, style and head
 * blocks go first, then comments, then block-level tags become line breaks (one replaceTag scan
 * per name in BLOCK_TAGS), leftover tags are deleted, character references are decoded and
 * whitespace is tidied into one line per block. The order matters: blocks and comments must go
 * before tags are stripped or their contents would survive as text, and decoding comes after tag
 * removal so an encoded &lt; is never taken for a tag. extractTitle reuses removeTags and
 * decodeEntities on the first heading or title content.
 */
package com.obtano.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 纯工具：HTML → 可读纯文本。
 * * 移除 script/style/head 整块删除（标签与内容一起删），实体解码，块级标签转换行，合并空白。
 * * 取标题（h1/h2/h3/title）。
 * * 注意 gotcha：
 * * blockToNewline/removeTags 用「扫到第一个 '>'」切分标签，正文含裸 '<' 会被当成标签起点
 * * decodeEntities 只覆盖常用实体 + &#…/&#x…，未知实体原样保留
 */
public final class HtmlStripper {
    private HtmlStripper() {
    }

    /**
     * 常用 HTML 命名实体 → 字符。&#…/&#x…（含 emoji 等）由 resolveEntity 单独解码。
     */
    private static final Map<String, String> ENTITIES = new HashMap<String, String>();

    static {
        // Only these names are decoded; any other name, such as &eacute;, is left in the text
        // exactly as written.
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("nbsp", " ");
        ENTITIES.put("ensp", " ");
        ENTITIES.put("emsp", " ");
        ENTITIES.put("thinsp", " ");
        ENTITIES.put("hellip", "\u2026");
        ENTITIES.put("mdash", "\u2014");
        ENTITIES.put("ndash", "\u2013");
        ENTITIES.put("lsquo", "\u2018");
        ENTITIES.put("rsquo", "\u2019");
        ENTITIES.put("ldquo", "\u201c");
        ENTITIES.put("rdquo", "\u201d");
        ENTITIES.put("laquo", "\u00ab");
        ENTITIES.put("raquo", "\u00bb");
        ENTITIES.put("middot", "\u00b7");
        ENTITIES.put("bull", "\u2022");
        ENTITIES.put("deg", "\u00b0");
        ENTITIES.put("times", "\u00d7");
        ENTITIES.put("divide", "\u00f7");
        ENTITIES.put("plusmn", "\u00b1");
        ENTITIES.put("copy", "\u00a9");
        ENTITIES.put("reg", "\u00ae");
        ENTITIES.put("trade", "\u2122");
    }

    /**
     * 块级标签名：其开/闭标签在 blockToNewline 中替换为换行。
     */
    private static final String[] BLOCK_TAGS = {
            "p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6", "li",
            "ul", "ol", "tr", "td", "th", "table", "section", "article",
            "blockquote", "pre", "hr", "dt", "dd", "figure", "figcaption",
            "header", "footer", "nav", "aside", "body", "html",
    };

    /**
     * Null or empty input gives an empty string, never null.
     */
    public static String strip(String html) {
        if (html == null || html.length() == 0) return "";
        String t = html;
        t = removeBlocks(t, "script");
        t = removeBlocks(t, "style");
        t = removeBlocks(t, "head");
        t = removeComments(t);
        t = blockToNewline(t);
        t = removeTags(t);
        t = decodeEntities(t);
        return normalize(t);
    }

    // ==================== 内部实现 ====================

    /**
     * 整块删除标签 <tag ...>...</tag>（含其内嵌正文）。
     * gotcha：
     * * 不解嵌套，假定不嵌套
     * * 闭合标签须严格为 "</tag>"（大小写无关，不容空白）
     */
    private static String removeBlocks(String s, String tag) {
        StringBuilder sb = new StringBuilder(s.length());
        String open = "<" + tag;
        String close = "</" + tag + ">";
        // Searching runs on a lowercased copy so <SCRIPT> and <script> are both found, while text
        // is copied from the original s so its case is kept; indexes found in lower are used
        // directly on s.
        String lower = s.toLowerCase();
        int i = 0;
        while (i < s.length()) {
            int o = lower.indexOf(open, i);
            if (o < 0) {
                sb.append(s, i, s.length());
                break;
            }
            int afterTag = o + open.length();
            // 边界校验：<header 不应被前缀 <head 命中（真正的标签名后应为 > / 空白 / /）
            if (afterTag < s.length() && !isTagBoundary(s.charAt(afterTag))) {
                sb.append(s, i, afterTag);
                i = afterTag;
                continue;
            }
            // The close is searched from the opening tag, so for <script>a</script>b</script> only
            // the first pair is cut and b</script> is left for the later passes.
            int e = lower.indexOf(close, o);
            if (e < 0) {
                // 未闭合，丢弃至末尾
                sb.append(s, i, o);
                break;
            }
            // 保留块前文本，丢弃 <tag…</tag> 整段
            sb.append(s, i, o);
            // 块间补换行，防多段内容粘连
            sb.append('\n');
            // Resuming after the close tag lets the loop find further blocks of the same tag later
            // in the text.
            i = e + close.length();
        }
        return sb.toString();
    }

    /**
     * 剔除 HTML 注释 <!-- ... -->；未闭合的注释丢弃至末尾。
     */
    private static String removeComments(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int o = s.indexOf("<!--", i);
            if (o < 0) {
                sb.append(s, i, s.length());
                break;
            }
            // Searching from o+4 stops <!--> from closing on its own dashes; text before the
            // comment is kept even when no close is found.
            int e = s.indexOf("-->", o + 4);
            sb.append(s, i, o);
            if (e < 0) break;
            i = e + 3;
        }
        return sb.toString();
    }

    /**
     * 块级标签转 \n（p/div/br/h1-h6/li/table 行列等）。
     * 非块级标签原样（由 removeTags 清）。每个块标签一轮 <tag>/</tag> 全替换。
     */
    private static String blockToNewline(String s) {
        String t = s;
        // Each name gets a full scan of the text, 31 in all, so the cost grows with both the list
        // and the input length.
        for (int i = 0; i < BLOCK_TAGS.length; i++) {
            String tag = BLOCK_TAGS[i];
            t = replaceTag(t, tag, "\n");
        }
        return t;
    }

    /**
     * 把所有 <tag ...>、</tag ...> 替换为 replacement（标签名大小写无关）。
     */
    private static String replaceTag(String s, String tag, String replacement) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        int len = s.length();
        int i = 0;
        while (i < len) {
            int o = s.indexOf('<', i);
            if (o < 0) {
                sb.append(s, i, len);
                break;
            }
            int e = s.indexOf('>', o);
            // Without a closing '>' the rest is copied unchanged and left for removeTags to
            // handle.
            if (e < 0) {
                sb.append(s, i, len);
                break;
            }
            sb.append(s, i, o);
            // Worked example: for < /P class=x> the inner text trims to /P class=x, the slash is
            // dropped, the name scan stops at the space and lowercases to p; for <br/> it stops at
            // '/' and gives br. Both match their tags and become a newline.
            String inner = s.substring(o + 1, e).trim();
            if (inner.startsWith("/")) inner = inner.substring(1).trim();
            // 取标签名（到空白/属性前）
            int j = 0;
            while (j < inner.length() && !isTagBoundary(inner.charAt(j))) j++;
            String name = inner.substring(0, j).toLowerCase();
            if (name.equals(tag)) {
                sb.append(replacement);
                i = e + 1;
            } else {
                // Tags with other names are copied whole so the scans for later names, and
                // removeTags, still see them.
                sb.append(s, o, e + 1);
                i = e + 1;
            }
        }
        return sb.toString();
    }

    /**
     * 剔除所有剩余 <...> 标签；未闭合的 '<' 起丢弃至末尾。
     */
    private static String removeTags(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (c == '<') {
                int e = s.indexOf('>', i);
                if (e < 0) break;
                i = e + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 解码常用 HTML 命名实体（见 ENTITIES）以及 &#数字; &#x十六进制;。未知实体原样保留。
     */
    public static String decodeEntities(String s) {
        // Returns the same object, null included, when there is no '&', so the copy below is
        // skipped.
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0, len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i + 1);
            // 实体过长多为裸 '&' 误命中远处 ';'，按字面保留原文
            if (semi < 0 || semi - i > 12) {
                sb.append(c);
                i++;
                continue;
            }
            String body = s.substring(i + 1, semi);
            String out = resolveEntity(body);
            if (out != null) {
                sb.append(out);
                // Decoding is single-pass: output is appended and never rescanned, so &amp;lt;
                // yields the literal text &lt; and not <.
                i = semi + 1;
            } else {
                sb.append(c);
                // For an unknown body only the '&' is consumed; the name and its ';' are then
                // copied as ordinary characters on the next iterations.
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * 解析实体体（& 与 ; 之间的部分）。识别顺序：
     * 1. &#数字; / &#x十六进制; → 码点
     * 2. 命名实体 → 查 ENTITIES
     * 识别不了返回 null（由调用方原样保留）。
     */
    private static String resolveEntity(String body) {
        if (body.length() == 0) return null;
        if (body.charAt(0) == '#') {
            try {
                int cp;
                if (body.length() > 1 && (body.charAt(1) == 'x' || body.charAt(1) == 'X')) {
                    // &#x1F600 parses as hex 0x1F600; an empty digit part such as &#x; makes
                    // parseInt throw, and the catch turns that into null.
                    cp = Integer.parseInt(body.substring(2), 16);
                } else {
                    cp = Integer.parseInt(body.substring(1), 10);
                }
                // Zero, negatives and values past the Unicode maximum are rejected;
                // Character.toChars returns two chars for code points above 0xFFFF, so 0x1F600
                // becomes a surrogate pair.
                if (cp <= 0 || cp > 0x10FFFF) return null;
                return new String(Character.toChars(cp));
            } catch (Exception e) {
                return null;
            }
        }
        // The lookup is case-sensitive, so &AMP; is not found and stays literal.
        return ENTITIES.get(body);
    }

    /**
     * 合并空白：每行去首尾空白、压缩连续空格/Tab、去空行、块级换行保留。
     */
    public static String normalize(String s) {
        if (s == null) return "";
        // Limit -1 keeps trailing empty pieces; the empty-line check below drops them along with
        // all other blank lines, so several block newlines in a row collapse to one.
        String[] lines = s.split("\n", -1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            line = line.replace('\r', ' ').replace('\t', ' ');
            // Runs of spaces shrink only after CR and tab have become spaces, so a tab next to a
            // space also ends up as one space.
            line = line.replaceAll(" {2,}", " "); // compact run-of-spaces
            line = line.replace('\u00A0', ' ');
            line = line.trim();
            if (line.length() == 0) continue;
            sb.append(line).append('\n');
        }
        return sb.toString().trim();
    }

    /**
     * 取 HTML 标题：优先首个 h1/h2/h3 文本，否则 title；解码、去换行、去首尾空白、SafeName.title 60。
     */
    public static String extractTitle(String html) {
        if (html == null) return "";
        // Headings are tried in h1, h2, h3, title order and the first non-empty content wins, even
        // when title appears earlier in the page.
        String raw = firstTagContent(html, "h1");
        if (raw.length() == 0) raw = firstTagContent(html, "h2");
        if (raw.length() == 0) raw = firstTagContent(html, "h3");
        if (raw.length() == 0) raw = firstTagContent(html, "title");
        // Inner markup such as the <a> in <h1><a>Name</a></h1> is removed before decoding, so
        // entity-encoded brackets survive as text.
        String t = removeTags(raw); // 残留标签剔除
        t = decodeEntities(t);
        t = t.replace('\n', ' ').replaceAll("[ \\t]{2,}", " ").trim();
        return SafeName.title(t, 60);
    }

    /**
     * 首个 <tag ...>...</tag> 的内嵌内容（大小写无关；不解嵌套，假定不嵌套）。无则空串。
     */
    private static String firstTagContent(String s, String tag) {
        String lower = s.toLowerCase();
        // This is a plain prefix search; the content starts after the first '>' that follows it
        // and ends at the first matching close tag, so <h1 id=a>Hi</h1> gives Hi.
        int o = lower.indexOf("<" + tag);
        if (o < 0) return "";
        int e = s.indexOf('>', o);
        if (e < 0) return "";
        int c = lower.indexOf("</" + tag + ">", e);
        if (c < 0) return "";
        return s.substring(e + 1, c);
    }

    /**
     * 标签名后边界： / > 空白（判断 < 后标签名是否完整）。
     */
    private static boolean isTagBoundary(char ch) {
        return ch == '>' || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '/';
    }
}
