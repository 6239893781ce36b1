/*
 * Cleans text for two uses: title makes a display line (one line, whitespace runs collapsed,
 * control characters dropped, cut to a length), and file makes a name that file systems and
 * MediaStore accept (reserved characters replaced, no leading dots, cut, never empty). Chinese
 * and other non-ASCII text passes through unchanged.
 */
package com.obtano.util;

/**
 * 名字清洗：标题单行化、文件名去非法字符。
 */
public final class SafeName {
    private SafeName() {
    }

    /** 文件名里不能出现的字符（Windows/FAT/MediaStore 都拒的那几个）。 */
    private static final String RESERVED = "\\/:*?\"<>|";

    /** 展示用标题：单行、空白折叠、去控制字符，最长 max 个字符。null → ""。 */
    public static String title(String s, int max) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Line breaks, tabs and the full-width space all fold into one ASCII space.
            if (Character.isWhitespace(c) || c == '\u3000' || c == '\u00A0') {
                space = sb.length() > 0;
                continue;
            }
            if (Character.isISOControl(c)) continue;
            if (space) sb.append(' ');
            space = false;
            sb.append(c);
        }
        return cut(sb.toString(), max);
    }

    /** 安全文件名：替换非法字符、去首尾空白和开头的点，最长 max 个字符，空了给「未命名」。 */
    public static String file(String s, int max) {
        String t = title(s, Integer.MAX_VALUE);
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            sb.append(RESERVED.indexOf(c) >= 0 ? '_' : c);
        }
        String out = sb.toString();
        // A leading dot would hide the file, and trailing dots or spaces are dropped by some file
        // systems.
        while (out.startsWith(".")) out = out.substring(1);
        out = cut(out.trim(), max).trim();
        while (out.endsWith(".")) out = out.substring(0, out.length() - 1);
        return out.length() == 0 ? "未命名" : out;
    }

    private static String cut(String s, int max) {
        if (max <= 0 || s.length() <= max) return s;
        // Never splits a surrogate pair, so an emoji at the cut is dropped whole.
        int end = Character.isHighSurrogate(s.charAt(max - 1)) ? max - 1 : max;
        return s.substring(0, end);
    }
}
