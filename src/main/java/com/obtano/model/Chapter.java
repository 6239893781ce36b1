/*
 * Plain holder for one chapter's position, id, title and text, plus a reading-time estimate.
 */
package com.obtano.model;

/**
 * 一章：id + 标题 + 正文。
 */
public class Chapter {
    public int index;          // 序号（用于定位）
    public String id = "";      // 章节 id
    public String title = "";   // 展示标题
    public String text = "";    // 正文

    public Chapter() {
    }

    public Chapter(int index, String id, String title, String text) {
        this.index = index;
        this.id = id;
        this.title = title;
        this.text = text;
    }

    /** 正文字数。 */
    public int length() {
        return text == null ? 0 : text.length();
    }

    /**
     * 估算本章朗读时长（秒）。
     * 取最多 20000 字符统计中日文字符占比，按中日文/英文的语速差估算 cps。
     */
    public long estimateSeconds() {
        // Only the first 20000 characters decide the CJK ratio, but the full length is divided by
        // the rate. For example, 1000 characters with 600 in U+4E00–U+9FFF give ratio 0.6 and cps
        // 0.6×5 + 0.4×14 = 8.6, so 1000 / 8.6 truncates to 116 seconds.
        if (text == null || text.length() == 0) return 0;
        int sample = Math.min(text.length(), 20000);
        int cjk = 0;
        for (int i = 0; i < sample; i++) {
            char c = text.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) cjk++;
        }
        double ratio = (double) cjk / sample;
        // 纯中文 5 字符/秒，全英文 14 字符/秒；按占比线性插值
        double cps = 5.0 * ratio + (1 - ratio) * 14.0;
        if (cps < 1) cps = 1;
        return (long) (text.length() / cps);
    }
}
