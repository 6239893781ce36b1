/*
 * Reads and writes plain PCM WAV files. header walks the RIFF chunks of a file and returns the
 * format and the position of the audio data, or null when the file is not a complete PCM WAV;
 * isValid, probe and merge all go through it. merge writes one header for the summed data and then
 * copies each part's data in order, so all parts must share one format. humanSize and
 * humanDuration give the short Chinese display texts that the screens use.
 */
package com.obtano.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * WAV 工具：校验、探测时长/格式、合并分块、人读的大小和时长。
 */
public final class WavTool {
    private WavTool() {
    }

    /** 一份 WAV 的格式与时长；无效文件给全零。 */
    public static final class Info {
        final int sampleRate;
        final int channels;
        final int bits;
        final long dataOffset;
        final long dataBytes;

        Info(int sampleRate, int channels, int bits, long dataOffset, long dataBytes) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bits = bits;
            this.dataOffset = dataOffset;
            this.dataBytes = dataBytes;
        }

        /** 音频时长（毫秒）。 */
        public long millis() {
            long perSecond = (long) sampleRate * channels * (bits / 8);
            return perSecond <= 0 ? 0 : dataBytes * 1000 / perSecond;
        }

        /** 例如「16000Hz · 16bit · 单声道」。 */
        public String describe() {
            if (sampleRate <= 0) return "不是有效的 WAV";
            String ch = channels == 1 ? "单声道" : channels == 2 ? "双声道" : channels + " 声道";
            return sampleRate + "Hz · " + bits + "bit · " + ch;
        }

        boolean sameFormat(Info o) {
            return sampleRate == o.sampleRate && channels == o.channels && bits == o.bits;
        }
    }

    private static final Info NONE = new Info(0, 0, 0, 0, 0);

    /** 完整的 RIFF/WAVE PCM：有头、fmt 块、data 块，且 data 没超出文件尾。 */
    public static boolean isValid(File f) {
        return header(f) != null;
    }

    /** 探测格式与时长；不是有效 WAV 时 millis()=0。 */
    public static Info probe(File f) {
        Info info = header(f);
        return info == null ? NONE : info;
    }

    private static Info header(File f) {
        if (f == null || !f.isFile() || f.length() < 44) return null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            byte[] h = new byte[12];
            raf.readFully(h);
            if (!tag(h, 0, "RIFF") || !tag(h, 8, "WAVE")) return null;
            long len = raf.length();
            long pos = 12;
            int format = 0, channels = 0, rate = 0, bits = 0;
            byte[] ck = new byte[8];
            // Chunks are walked in order; the fmt chunk must come before data, as in every PCM
            // file the engines write.
            while (pos + 8 <= len) {
                raf.seek(pos);
                raf.readFully(ck);
                long size = le32(ck, 4);
                if (tag(ck, 0, "fmt ")) {
                    if (size < 16) return null;
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    format = le16(fmt, 0);
                    channels = le16(fmt, 2);
                    rate = (int) le32(fmt, 4);
                    bits = le16(fmt, 14);
                } else if (tag(ck, 0, "data")) {
                    if (format != 1 || channels <= 0 || rate <= 0 || bits <= 0) return null;
                    if (size <= 0 || pos + 8 + size > len) return null;
                    return new Info(rate, channels, bits, pos + 8, size);
                }
                // Chunk bodies are padded to an even length.
                pos += 8 + size + (size & 1);
            }
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            Io.close(raf);
        }
    }

    /**
     * 把同一格式的分块首尾相接写成一个 WAV。任一块缺失、无效或格式不同返回 false（out 可能留半截，
     * 调用方删）。
     */
    public static boolean merge(File[] parts, File out) {
        if (parts == null || parts.length == 0) return false;
        Info[] infos = new Info[parts.length];
        long total = 0;
        for (int i = 0; i < parts.length; i++) {
            infos[i] = header(parts[i]);
            if (infos[i] == null || !infos[i].sameFormat(infos[0])) return false;
            total += infos[i].dataBytes;
        }
        // The RIFF size fields are 32-bit.
        if (total + 36 > 0xFFFFFFFFL) return false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out));
            writeHeader(os, infos[0].sampleRate, infos[0].channels, infos[0].bits, total);
            byte[] buf = new byte[16384];
            for (int i = 0; i < parts.length; i++) {
                InputStream in = new FileInputStream(parts[i]);
                try {
                    skipFully(in, infos[i].dataOffset);
                    long left = infos[i].dataBytes;
                    while (left > 0) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n <= 0) return false;
                        os.write(buf, 0, n);
                        left -= n;
                    }
                } finally {
                    Io.close(in);
                }
            }
            os.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            Io.close(os);
        }
    }

    /** 写 44 字节的标准 PCM 头。 */
    private static void writeHeader(OutputStream os, int rate, int channels, int bits, long dataBytes) throws IOException {
        int blockAlign = channels * bits / 8;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le32(h, 4, 36 + dataBytes);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le32(h, 16, 16);
        le16(h, 20, 1);
        le16(h, 22, channels);
        le32(h, 24, rate);
        le32(h, 28, (long) rate * blockAlign);
        le16(h, 32, blockAlign);
        le16(h, 34, bits);
        put(h, 36, "data");
        le32(h, 40, dataBytes);
        os.write(h);
    }

    /** 1023 B / 1.5 KB / 12.3 MB / 1.20 GB。 */
    public static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** 45 秒 / 3 分 5 秒 / 1 小时 2 分。 */
    public static String humanDuration(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = s % 3600 / 60;
        if (h > 0) return h + " 小时 " + m + " 分";
        if (m > 0) return m + " 分 " + s % 60 + " 秒";
        return s + " 秒";
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) throw new IOException("short file");
            n -= k;
        }
    }

    private static boolean tag(byte[] b, int off, String t) {
        for (int i = 0; i < 4; i++) if (b[off + i] != t.charAt(i)) return false;
        return true;
    }

    private static void put(byte[] b, int off, String t) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) t.charAt(i);
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }

    private static void le16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
    }
}
