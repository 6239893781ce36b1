/*
 * Scans the body once from left to right. A segment opens at the first non-blank character and
 * closes at a newline, a run of terminators, an accepted English period or a hard cut. add trims
 * each segment and records its offsets, then mergeFragments folds sentences with fewer than three
 * meaningful characters into the one before. chunk packs the resulting sentences into space-joined
 * strings within a budget. It slices text character by character when a sentence exceeds the
 * budget or when split finds nothing.
 */
package com.obtano.tts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 英/中混合标点敏感的“句”切分器。
 *
 * 规则：
 * 1. 按换行、句号 / 感叹号 / 疑问号 / 分号 / 省略号切；中英文两套符号都处理。
 * 2. 连续的收尾引号、右括号留在句尾（例如 "Hello!" 或 「你好。」）。
 * 3. 数字中的小数点、后面紧跟字母数字的点号不算句末。
 * 4. 常见英文称谓缩写（Mr.、Dr. 等）后的句点不算句末；其他常见缩写（e.g.、i.e. 等）
 *    只有后面跟小写字母或数字时才不算句末。
 * 5. 长段落一直没有句末标点时，按字符上限做兜底硬切。
 * 6. 切出来的句子过短（有效字符小于 3 个、如孤立的引号或 "..."）再向前合并。
 */
public final class SentenceSplitter {

    /** 句末标点集合（含中文全角标点、省略号与半角 !?;）。 */
    private static final String CJK_TERMINATORS = "。！？；…!?;";
    /** 可放在句末标点后面、归属到本句的收尾引号 / 括号。 */
    private static final String CLOSING = "”’\"』」）)》〉】>〕";

    /** 英文标题/称谓缩写：后面的句点不算句末。 */
    private static final Set<String> TITLE_ABBR = new HashSet<>(Arrays.asList(
        "mr", "mrs", "ms", "dr", "prof", "sr", "jr", "st", "rev", "capt",
        "col", "gen", "lt", "sgt", "maj", "gov", "sen", "rep", "pres",
        "supt", "det", "hon", "fr", "bro", "sis", "vs"
    ));
    /** 常见非句末缩写（只有后面的非空白字符是小写字母或数字时才不算句末）。 */
    private static final Set<String> COND_ABBR = new HashSet<>(Arrays.asList(
        "etc", "e.g", "i.e", "cf", "no", "nos", "vol", "vols",
        "fig", "figs", "p", "pp", "approx", "inc", "ltd", "co", "corp",
        "dept", "est", "ave", "blvd", "rd", "am", "pm", "a.m", "p.m",
        "jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept",
        "oct", "nov", "dec"
    ));

    /** chunk 默认的单块字符预算。 */
    public static final int CHUNK_BUDGET = 3_500;
    /** 单段字符上限：一段超过此长度仍没有句末标点就硬切。 */
    public static final int HARD_LIMIT = CHUNK_BUDGET + 300;

    private SentenceSplitter() {}

    /**
     * 按英/中混合句号规则切分。
     *
     * @param body 原始正文
     * @return 切分后的句列表；相邻的空格段将被忽略；过短的段会向前合并。
     */
    public static List<Sentence> split(String body) {
        List<Sentence> raw = new ArrayList<>();
        if (body == null || body.length() == 0) return raw;

        int n = body.length();
        // segStart of -1 means no open segment; blanks are skipped until a segment opens.
        int segStart = -1, i = 0;
        while (i < n) {
            char c = body.charAt(i);
            if (segStart < 0) {
                if (isBlank(c)) { i++; continue; }
                segStart = i;
            }

            int cut = -1;
            if (c == '\n') {
                // The newline is excluded from the sentence and is skipped as a blank when the
                // next segment opens.
                cut = i;
            } else if (CJK_TERMINATORS.indexOf(c) >= 0) {
                // The set contains half-width ! ? ; as well, so those cut here without the period
                // checks.
                cut = absorbTerminators(body, i);
            } else if (c == '.' || c == '!' || c == '?') {
                if (c == '.' && shouldMerge(body, i)) {
                    // A period that is not a sentence end only advances the scan, and the segment
                    // stays open.
                    i++; continue;
                }
                cut = absorbTerminators(body, i);
            } else if (i - segStart >= HARD_LIMIT) {
                cut = hardCut(body, segStart, i);
            }

            if (cut > segStart) {
                add(raw, body, segStart, cut);
                segStart = -1;
                // Scanning resumes after the absorbed terminators and closing quotes, so they are
                // not examined again.
                i = cut;
            } else {
                i++;
            }
        }
        // Trailing text with no terminator still becomes a sentence.
        if (segStart >= 0 && segStart < n) add(raw, body, segStart, n);
        return mergeFragments(raw, body);
    }

    // -------- 内部工具 --------

    /** 从 {@code p} 开始吞掉连续句末标点与收尾引号，返回句结束下标（exclusive）。 */
    private static int absorbTerminators(String s, int p) {
        int n = s.length();
        int k = p;
        while (k < n && CJK_TERMINATORS.indexOf(s.charAt(k)) >= 0) k++;
        while (k < n && CLOSING.indexOf(s.charAt(k)) >= 0) k++;
        // For '.', which is in neither set, neither loop advances and the sentence ends right
        // after the period; a closing quote after it becomes a fragment that mergeFragments folds
        // back.
        if (k <= p) k = p + 1;
        return k;
    }

    /** 超过硬上限，从 end 回退到最近的空白 / 逗号（最多回退到段起点后半个上限处）。 */
    private static int hardCut(String s, int segStart, int end) {
        // For segStart 0 and end 3800, this checks k from 3800 down to 1901; cutting at k+1 keeps
        // the break character with the earlier piece, and with no break found it cuts at end.
        for (int k = end; k > segStart + HARD_LIMIT / 2; k--) {
            char ch = s.charAt(k);
            if (ch == ' ' || ch == '\t' || ch == '\n' ||
                ch == '，' || ch == '、' || ch == ',') {
                return k + 1;
            }
        }
        return end;
    }

    /** 判断英文句号是否应该向后合并（小数点 / 缩写 / 紧跟字母数字 / 单字母缩写）。 */
    private static boolean shouldMerge(String body, int dotIdx) {
        int n = body.length();
        // A digit on both sides is a decimal point, as in 3.14.
        if (dotIdx > 0 && dotIdx + 1 < n &&
            isDigit(body.charAt(dotIdx - 1)) && isDigit(body.charAt(dotIdx + 1))) {
            return true;
        }
        if (dotIdx + 1 < n) {
            char next = body.charAt(dotIdx + 1);
            // A letter or digit right after the period, as in the first dot of "e.g", keeps the
            // sentence open.
            if (!isBlank(next) && next != '\n' && (Character.isLetterOrDigit(next))) {
                return true;
            }
        }
        String word = wordBefore(body, dotIdx);
        if (word.length() == 0) return false;
        String lw = word.toLowerCase(Locale.US);
        // Titles always merge, so "Mr. Smith" stays one sentence.
        if (TITLE_ABBR.contains(lw)) return true;
        String dotted = dottedBefore(body, dotIdx).toLowerCase(Locale.US);
        // At the second dot of "e.g." the word is only "g", so the dotted form is checked: "e.g.
        // the" merges but "e.g. The" cuts.
        if (COND_ABBR.contains(dotted) || TITLE_ABBR.contains(dotted)) return mergeIfNextIsLower(body, dotIdx);
        if (COND_ABBR.contains(lw)) return mergeIfNextIsLower(body, dotIdx);

        // A single letter, as in an initial like "J. Smith", always merges.
        return lw.length() == 1 && Character.isLetter(lw.charAt(0));
    }

    private static boolean mergeIfNextIsLower(String body, int dotIdx) {
        int k = dotIdx + 1;
        int n = body.length();
        while (k < n && (body.charAt(k) == ' ' || body.charAt(k) == '\t')) k++;
        if (k >= n) return false;
        char c = body.charAt(k);
        return Character.isLowerCase(c) || isDigit(c);
    }

    /** 取 {@code dotIdx} 前面最近的一个英文单词。 */
    private static String wordBefore(String body, int dotIdx) {
        int k = dotIdx - 1;
        while (k >= 0 && Character.isLetter(body.charAt(k))) k--;
        // Only letters are collected, so "v2." yields an empty word.
        return body.substring(k + 1, dotIdx);
    }

    /** 取 "e.g" 这样含点的缩写前缀（去掉开头的点）。 */
    private static String dottedBefore(String body, int dotIdx) {
        int k = dotIdx - 1;
        while (k >= 0) {
            char c = body.charAt(k);
            if (Character.isLetter(c) || c == '.') k--;
            else break;
        }
        String s = body.substring(k + 1, dotIdx);
        while (s.startsWith(".")) s = s.substring(1);
        return s;
    }

    private static void add(List<Sentence> out, String body, int from, int to) {
        if (to > body.length()) to = body.length();
        int a = from;
        while (a < to && isBlank(body.charAt(a))) a++;
        int b = to;
        while (b > a && isBlank(body.charAt(b - 1))) b--;
        if (b - a <= 0) return;
        out.add(new Sentence(body.substring(a, b), a, b));
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' ||
               c == '\f' || c == '\u3000' || c == '\u00A0' || c == '\u200B';
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    /** 把有效长度 <3 的碎句向前合并到相邻句，避免不可朗读的空段。 */
    private static List<Sentence> mergeFragments(List<Sentence> raw, String body) {
        List<Sentence> out = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            Sentence s = raw.get(i);
            int meaningful = meaningfulLen(s.text);
            // The first sentence is never merged, and a previous sentence of HARD_LIMIT characters
            // or more is left alone.
            if (out.size() > 0 && meaningful < 3 && out.get(out.size() - 1).length() < HARD_LIMIT) {
                // 向前并入上一句：用原文切片替换，保持起止下标连续。
                Sentence prev = out.remove(out.size() - 1);
                // Slicing from the body keeps any whitespace between the two sentences; for
                // example, prev [0,10) and a quote at [11,12) become [0,12).
                String merged = body.substring(prev.start, s.end);
                out.add(new Sentence(merged, prev.start, s.end));
            } else {
                out.add(s);
            }
        }
        return out;
    }

    private static int meaningfulLen(String t) {
        int c = 0;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            // '.' is in neither set, so it counts toward the three.
            if (!isBlank(ch) && CJK_TERMINATORS.indexOf(ch) < 0 && CLOSING.indexOf(ch) < 0) c++;
        }
        return c;
    }

    // -------- 兜底分块 --------

    /**
     * 把一段可能很长的文本切成不超过 {@code budget} 字符的 chunk 列表。
     * 直接走 {@link #split} 拿到句列表，然后优先按“句”组装成一个 chunk，
     * 若单句本身大于 {@code budget}，再退化为字符切。
     */
    public static List<String> chunk(String body, int budget) {
        List<String> out = new ArrayList<>();
        if (body == null || body.length() == 0) return out;
        // A non-positive budget falls back to 3500.
        if (budget <= 0) budget = CHUNK_BUDGET;
        List<Sentence> ss = split(body);
        // split returns nothing only when every character is blank, so these slices contain only
        // whitespace.
        if (ss.isEmpty()) {
            // 退化：一律字符切。
            for (int i = 0; i < body.length(); ) {
                int j = Math.min(body.length(), i + budget);
                out.add(body.substring(i, j));
                i = j;
            }
            return out;
        }
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < ss.size(); i++) {
            Sentence s = ss.get(i);
            // An oversized sentence first flushes the pending chunk, then is cut into budget-wide
            // pieces; 8000 characters with a budget of 3500 gives 3500, 3500 and 1000.
            if (s.length() > budget) {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                for (int j = 0; j < s.text.length(); ) {
                    int e = Math.min(s.text.length(), j + budget);
                    out.add(s.text.substring(j, e));
                    j = e;
                }
                continue;
            }
            // The +1 accounts for the joining space: 3400 pending plus a 100-character sentence
            // gives 3501, which exceeds 3500 and flushes first.
            if (cur.length() > 0 && cur.length() + s.length() + 1 > budget) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            // Sentences are joined with a single space, so the original line breaks between them
            // are not kept in chunks.
            if (cur.length() > 0) cur.append(' ');
            cur.append(s.text);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
