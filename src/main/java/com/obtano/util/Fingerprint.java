package com.obtano.util;

import java.io.File;
import java.security.MessageDigest;

/**
 * 纯工具：SHA-256 十六进制 + 章内稳定 id + 书籍指纹 bookId + 文件大小/扩展名读取。均无状态。
 * * 哈希（纯 java.security）
 * * 章内 id：sha256 前 8 位
 * * bookId：name+size+ext 的 sha256 前 10 位
 */
public final class Fingerprint {
    private Fingerprint() {
    }

    public static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                String hx = Integer.toHexString(d[i] & 0xff);
                if (hx.length() < 2) sb.append('0');
                sb.append(hx);
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }

    /**
     * 章节 id：chapterOrder + title + text 前 64 字符拼接的 sha256 前 8 位。
     * 任一参数为 null 时按空串处理。
     */
    public static String chapterId(String chapterOrder, String title, String text) {
        String head = text == null ? "" : text.substring(0, Math.min(64, text.length()));
        return sha256(nz(chapterOrder) + "\u0001" + nz(title) + "\u0002" + head).substring(0, 8);
    }

    /**
     * 书籍指纹 bookId = sha256(name + "\u0001" + size + "\u0002" + ext) 前 10 位。
     */
    public static String bookId(String name, long size, String ext) {
        return sha256(nz(name) + "\u0001" + size + "\u0002" + nz(ext)).substring(0, 10);
    }

    /**
     * 文件扩展名（小写，不含点）。"a.TXT"→"txt"。
     */
    public static String extOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * 文件字节大小；安全读取，非文件或异常返回 0。
     */
    public static long sizeOf(File f) {
        try {
            return f == null || !f.isFile() ? 0 : f.length();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
