/*
 * Builds small PCM WAV files by hand and checks WavTool's validity test, duration probe and merge
 * against them. The public wav helper is also called by the ui tests to place an exported
 * chapter's audio on disk.
 */
package com.obtano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavToolTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A PCM WAV with a LIST chunk before the data, as some engines write. */
    public static File wav(File f, int format, int rate, int channels, int bits, int dataBytes) throws IOException {
        FileOutputStream os = new FileOutputStream(f);
        try {
            os.write("RIFF".getBytes("US-ASCII"));
            // The RIFF size counts everything after this field: 4 for WAVE, 24 for the fmt chunk,
            // 12 for the LIST chunk, 8 for the data header, then the samples. For example, 32000
            // data bytes give 32048.
            os.write(le(4 + 24 + 12 + 8 + dataBytes, 4));
            os.write("WAVEfmt ".getBytes("US-ASCII"));
            os.write(le(16, 4));
            os.write(le(format, 2));
            os.write(le(channels, 2));
            os.write(le(rate, 4));
            // Byte rate and block align follow from the format: 16000 Hz, mono, 16 bit gives 32000
            // bytes per second and 2 bytes per frame.
            os.write(le(rate * channels * bits / 8, 4));
            os.write(le(channels * bits / 8, 2));
            os.write(le(bits, 2));
            os.write("LIST".getBytes("US-ASCII"));
            // The LIST chunk declares 3 bytes but writes 4; the fourth is the pad byte RIFF
            // requires after an odd-sized chunk. A reader must therefore skip the size plus
            // padding to find the data chunk.
            os.write(le(3, 4));
            os.write(new byte[4]);
            os.write("data".getBytes("US-ASCII"));
            os.write(le(dataBytes, 4));
            // The sample bytes are 0, 1, 2 and so on, because write keeps only the low 8 bits.
            for (int i = 0; i < dataBytes; i++) os.write(i);
        } finally {
            os.close();
        }
        return f;
    }

    private static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        // Little-endian, lowest byte first: 16000 (0x3E80) becomes 80 3E 00 00.
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    @Test
    public void validityNeedsRiffWavePcmAndAllItsData() throws IOException {
        File good = wav(tmp.newFile(), 1, 16000, 1, 16, 32000);
        assertTrue(WavTool.isValid(good));
        // Rejected in turn: format tag 3 instead of PCM, no data bytes, a file one byte short of
        // its declared data, 100 zero bytes, and a missing file.
        assertFalse(WavTool.isValid(wav(tmp.newFile(), 3, 16000, 1, 32, 32000)));
        assertFalse(WavTool.isValid(wav(tmp.newFile(), 1, 16000, 1, 16, 0)));
        RandomAccessFile cut = new RandomAccessFile(good, "rw");
        cut.setLength(good.length() - 1);
        cut.close();
        assertFalse(WavTool.isValid(good));
        File text = tmp.newFile();
        FileOutputStream os = new FileOutputStream(text);
        os.write(new byte[100]);
        os.close();
        assertFalse(WavTool.isValid(text));
        assertFalse(WavTool.isValid(new File(tmp.getRoot(), "missing.wav")));
    }

    @Test
    public void probeGivesDurationAndFormatAndZeroForInvalid() throws IOException {
        WavTool.Info mono = WavTool.probe(wav(tmp.newFile(), 1, 16000, 1, 16, 48000));
        // Duration is data bytes divided by byte rate: 48000 / 32000 = 1.5 s, and stereo at 44100
        // Hz gives 44100 / 176400 = 0.25 s.
        assertEquals(1500, mono.millis());
        assertEquals("16000Hz · 16bit · 单声道", mono.describe());
        assertEquals(250, WavTool.probe(wav(tmp.newFile(), 1, 44100, 2, 16, 44100)).millis());
        assertEquals(0, WavTool.probe(new File(tmp.getRoot(), "none.wav")).millis());
    }

    @Test
    public void mergeJoinsPartsOfOneFormatOnly() throws IOException {
        File a = wav(tmp.newFile(), 1, 16000, 1, 16, 32000);
        File b = wav(tmp.newFile(), 1, 16000, 1, 16, 16000);
        File out = new File(tmp.getRoot(), "whole.wav");
        assertTrue(WavTool.merge(new File[]{a, b}, out));
        assertTrue(WavTool.isValid(out));
        assertEquals(1500, WavTool.probe(out).millis());
        // The merged data is 32000 + 16000 bytes behind a 44-byte header without the LIST chunk,
        // which is 1.5 s of audio.
        assertEquals(44 + 48000, out.length());

        File other = wav(tmp.newFile(), 1, 22050, 1, 16, 22050);
        // A part with a different sample rate, or a missing part, makes merge return false.
        assertFalse(WavTool.merge(new File[]{a, other}, new File(tmp.getRoot(), "mixed.wav")));
        assertFalse(WavTool.merge(new File[]{a, new File(tmp.getRoot(), "gone.wav")}, new File(tmp.getRoot(), "x.wav")));
    }
}
