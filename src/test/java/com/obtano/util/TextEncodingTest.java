/*
 * Checks how TextEncoding.decode chooses a charset. A UTF-8, UTF-16LE or UTF-16BE byte-order mark
 * decides first and is left out of the text. Otherwise, bytes that are valid UTF-8 decode as
 * UTF-8, and anything else decodes as GB18030, which also reads GBK bytes.
 */
package com.obtano.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class TextEncodingTest {

    /**
     * Joins two arrays; used to put a byte-order mark in front of encoded text.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void byteOrderMarkWinsAndIsDropped() {
        String s = "第一章 开始";
        assertEquals(s, TextEncoding.decode(concat(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, s.getBytes(Charset.forName("UTF-8")))));
        assertEquals(s, TextEncoding.decode(concat(new byte[]{(byte) 0xFF, (byte) 0xFE}, s.getBytes(Charset.forName("UTF-16LE")))));
        assertEquals(s, TextEncoding.decode(concat(new byte[]{(byte) 0xFE, (byte) 0xFF}, s.getBytes(Charset.forName("UTF-16BE")))));
    }

    @Test
    public void validUtf8IsUtf8AndAnythingElseIsGb18030() {
        String s = "话说天下大势，分久必合。";
        assertEquals(s, TextEncoding.decode(s.getBytes(Charset.forName("UTF-8"))));
        // GBK bytes of Chinese text are not valid UTF-8.
        assertEquals(s, TextEncoding.decode(s.getBytes(Charset.forName("GBK"))));
        assertEquals(s, TextEncoding.decode(s.getBytes(Charset.forName("GB18030"))));
    }
}
