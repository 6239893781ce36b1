/*
 * Decides whether one line of plain text is a chapter heading, and tidies heading text for
 * display, using only immutable compiled regex tables and character checks. isTitle cleans the
 * line and strips ASCII indent, then rejects lines that are indented, too long or end in
 * full-width sentence punctuation. It then tries the Markdown and strong patterns before the
 * exclusion rules that guard only the loose last pattern. normalizeTitle reuses the same cleaning
 * and indent stripping, then removes heading decorations.
 */
package com.obtano.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * TXT 章节切分规则。
 * 纯文本工具，不依赖 Android API。
 */
public final class TxtChapterRules {
    private TxtChapterRules() {}

    /** 标题匹配规则：前 STRONG_PATTERN_COUNT 条为强规则，最后一条为宽松规则 */
    private static final Pattern[] TITLE_PATTERNS = {
            Pattern.compile("^[ \\t]{0,4}第[\\d一二三四五六七八九十百千万零两]+[章回卷节集篇部][ \\t]{0,2}[^\\n]{0,30}$"),
            Pattern.compile("^[ \\t]{0,4}第[ \\t]{0,2}[\\d]{1,4}[ \\t]{0,2}[章节回][^\\n]{0,20}$"),
            Pattern.compile("^[ \\t]{0,4}(楔子|引子|序章|序言|前言|后记|尾声|终章|番外|外传|附录|正文|大结局|结局)[ \\t]{0,2}[^\\n]{0,30}$"),
            Pattern.compile("^[ \\t]{0,4}(Chapter|CHAPTER|chapter|Section|SECTION|Part|PART|Episode|EPISODE)[ \\t]+[\\dIVXLCivxlc]+[.:\\s\\-]{0,2}[^\\n]{0,40}$"),
            Pattern.compile("^[ \\t]{0,4}[★☆◆◇●○※【\\[][^\\n]{1,30}[★☆◆◇●○※】\\]][ \\t]*$"),
            Pattern.compile("^[ \\t]{0,4}(?:第)?[0-9一二三四五六七八九十百千万零两]{1,10}[章节回卷集篇.、\\s\\-][^\\n]{0,30}$"),
    };
    /** Markdown ATX 标题 (#~####)，仅在 markdown=true 时参与匹配 */
    private static final Pattern MD_HEADING =
            Pattern.compile("^#{1,4}[ \\t]+\\S[^\\n]{0,60}$");
    /** 强规则条数（TITLE_PATTERNS 的前几条） */
    private static final int STRONG_PATTERN_COUNT = 5;

    /** 标题排除列表（避免误判正常描述性语句为标题） */
    private static final Pattern[] EXCLUDE_PATTERNS = {
            Pattern.compile("^[ \\t]{0,4}第?[0-9一二三四五六七八九十百千]{1,8}(?:部门|部队|部分|节课|集合|次数|年份|版本)"),
            Pattern.compile(".*[。！？；.!?;][ \\t]*$"),
            Pattern.compile("^[ \\t]*[“\"「『（(《]"),
            Pattern.compile("^[ \\t]{0,4}[0-9]{1,5}[ \\t]*$"),
    };

    /**
     * Applies to the line after cleaning and indent stripping, so a 36-character trimmed line is
     * never a title.
     */
    public static final int MAX_TITLE_LEN = 35;
    /**
     * Chapters longer than this many characters get split into pieces sized from
     * FALLBACK_SEGMENT_CHARS.
     */
    public static final int LONG_CHAPTER_SPLIT = 40000;
    public static final int FALLBACK_SEGMENT_CHARS = 5000;

    /** 清洗一行：去 BOM、零宽字符 */
    public static String cleanLine(String s) {
        // Null becomes an empty string, so callers never receive null.
        if (s == null) return "";
        // The BOM is removed only at index 0, which in practice means only the first line of a
        // decoded file.
        if (s.length() > 0 && s.charAt(0) == '\ufeff') s = s.substring(1);
        s = s.replace("\u200b", "");
        s = s.replace("\u200c", "");
        s = s.replace("\u200d", "");
        return s;
    }

    /** 段落首行是否缩进（全角空格） */
    public static boolean hasFullWidthIndent(String line) {
        // Exactly two leading U+3000 characters are required; a single full-width space does not
        // count as indent.
        return line != null && line.length() >= 2
                && line.charAt(0) == '\u3000' && line.charAt(1) == '\u3000';
    }

    /** 该行是否为章节标题 */
    public static boolean isTitle(String line, boolean markdown) {
        String cl = cleanLine(line);
        if (cl.length() == 0) return false;
        // Checked before indent stripping, because trim() does not remove U+3000 and such lines
        // are body paragraphs.
        if (hasFullWidthIndent(cl)) return false;

        String trimmed = stripAsciiIndent(cl);
        if (trimmed.length() == 0) return false;
        if (trimmed.length() > MAX_TITLE_LEN) return false;

        // Only full-width enders are checked here; ASCII '.', '!' and the like are handled by
        // EXCLUDE_PATTERNS[1], which only blocks the loose rule.
        char lastCh = trimmed.charAt(trimmed.length() - 1);
        if (lastCh == '。' || lastCh == '！' || lastCh == '？'
                || lastCh == '；' || lastCh == '…') return false;

        // These two exclusions override every rule, strong ones included: "第三部分" would match
        // pattern 0 via 部 but is rejected, as is any line opening with a quote or bracket.
        if (EXCLUDE_PATTERNS[0].matcher(trimmed).find()
                || EXCLUDE_PATTERNS[2].matcher(trimmed).find()) return false;

        // Markdown headings win before any other rule, but only when the caller enables markdown.
        if (markdown && MD_HEADING.matcher(trimmed).matches()) return true;
        for (int i = 0; i < STRONG_PATTERN_COUNT; i++) {
            if (TITLE_PATTERNS[i].matcher(trimmed).matches()) return true;
        }
        // Sentence-ending punctuation and bare numbers block only the loose rule, so a strong
        // match such as "Chapter 1." still counts.
        if (EXCLUDE_PATTERNS[1].matcher(trimmed).find()) return false;
        if (EXCLUDE_PATTERNS[3].matcher(trimmed).find()) return false;
        // Loose rule example: "1. 开始" matches with digit "1", separator "." and rest " 开始".
        return TITLE_PATTERNS[TITLE_PATTERNS.length - 1].matcher(trimmed).matches();
    }

    /** 去 4 个以内的空格 / Tab 缩进 */
    private static String stripAsciiIndent(String s) {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t') && i < 4) i++;
        // trim() afterwards also removes any remaining leading or trailing characters up to
        // U+0020, so the four-character cap does not limit what is stripped of spaces and tabs.
        return s.substring(i).trim();
    }

    /** 规整标题文字，去 Markdown 符号、空后补默认 */
    public static String normalizeTitle(String raw, int chapterIndexHint) {
        String t = stripAsciiIndent(cleanLine(raw)).trim();
        if (t.startsWith("#")) {
            // Strips up to six '#' plus following spaces or tabs, even though MD_HEADING only
            // recognises up to four.
            t = t.replaceFirst("^#{1,6}[ \\t]*", "").trim();
        }
        // Only one decorative pair is removed, and only when the same symbol (or a matching
        // bracket pair) sits at both ends: "【第一章】" becomes "第一章", while "★第一章☆" is kept as is.
        if (t.length() >= 2) {
            char a = t.charAt(0), b = t.charAt(t.length() - 1);
            if (a == '★' && b == '★') {
                t = t.substring(1, t.length() - 1).trim();
            } else if (a == '☆' && b == '☆') {
                t = t.substring(1, t.length() - 1).trim();
            } else if ((a == '【' && b == '】') || (a == '[' && b == ']')) {
                t = t.substring(1, t.length() - 1).trim();
            } else if ((a == '◆' && b == '◆') || (a == '※' && b == '※')) {
                t = t.substring(1, t.length() - 1).trim();
            } else if ((a == '●' && b == '●') || (a == '○' && b == '○')) {
                t = t.substring(1, t.length() - 1).trim();
            } else if (a == '◇' && b == '◇') {
                t = t.substring(1, t.length() - 1).trim();
            }
        }
        // An empty result falls back to a 1-based default, so hint 2 gives "第 3 节".
        if (t.length() == 0) return "第 " + (chapterIndexHint + 1) + " 节";
        return t;
    }

    /** 当前规则数（调试用） */
    public static int ruleCount() { return TITLE_PATTERNS.length; }

    /** 打印所有规则（调试用） */
    public static List<String> describeRules() {
        // Lists only TITLE_PATTERNS sources; MD_HEADING and the exclusion patterns are not
        // included.
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < TITLE_PATTERNS.length; i++) {
            l.add(TITLE_PATTERNS[i].pattern());
        }
        return l;
    }
}
