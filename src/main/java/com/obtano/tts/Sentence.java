/*
 * Holds one sentence from the splitter: its trimmed text and its half-open offsets [start, end)
 * into the source body.
 */
package com.obtano.tts;

/**
 * 把一段较长文本切出来的“句”。保留原文里的起止下标（字符偏移）。
 */
public class Sentence {

    public final String text;
    /** 相对 body 的起始字符下标（闭区间）。 */
    public final int start;
    /** 相对 body 的结束字符下标（开区间，即 [start, end) 围成这一句）。 */
    public final int end;

    public Sentence(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    /**
     * For sentences from SentenceSplitter the text is body.substring(start, end), so this equals
     * end - start.
     */
    public int length() {
        return text == null ? 0 : text.length();
    }

    @Override public String toString() {
        return "[" + start + "," + end + ") " + text;
    }
}
