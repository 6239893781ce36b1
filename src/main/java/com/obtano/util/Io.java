/*
 * Small static stream and file helpers: readAll and copy do the raw buffered read-write loops, and
 * the File-based methods open their own streams, delegate to those loops and always close what
 * they opened in finally through close, which swallows errors. Streams passed in by callers are
 * only flushed here, never closed. deleteQuietly and ensureParent report success as a boolean
 * instead of throwing.
 */
package com.obtano.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Io 工具：readAll/copy/copyFile/close/deleteQuietly/readString/writeString。
 * close/deleteQuietly 静默吞异常返回状态。
 */
public final class Io {
    private Io() {
    }

    /**
     * 读尽流为 byte[]（纯内存，调用方负责流关闭/生命周期）。
     * gotcha：
     * * 只读 InputStream.available() 初始容量，分块/网络流可能偏小（仅影响首次容量，不影响正确性）
     * * 不关流
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // available() only sizes the first buffer, with a floor of 1024 bytes; the loop still
        // reads until read returns -1.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(1024, in.available()));
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * 读尽文件为 byte[]（一次性读入内存）。流在 finally 静默关闭。
     */
    public static byte[] readAll(File f) throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            // The stream opened here is closed in finally even when reading throws; the
            // IOException itself still reaches the caller.
            return readAll(in);
        } finally {
            close(in);
        }
    }

    /**
     * 流对流拷贝（8KB 缓冲，读到 EOF 或 ≤0 停，最后 flush）；不关流（close 靠调用方）。
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // Only out is flushed; both streams stay open for the caller.
        out.flush();
    }

    /**
     * 文件对文件拷贝（同上 8KB），返回目标文件字节数。两个流在 finally 静默关闭。
     */
    public static long copyFile(File src, File dst) throws IOException {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new FileOutputStream(dst);
            copy(in, out);
        } finally {
            // out is closed before dst.length() is read below, so the returned size reflects every
            // byte written through it.
            close(out);
            close(in);
        }
        return dst.length();
    }

    /**
     * 把文件内容写入 OutputStream（16KB 缓冲），返回写入字节数。
     * gotcha：
     * * 只写完并 flush，不关 OutputStream（流生命周期归调用方）
     * * 输入流在 finally 静默关闭
     */
    public static long copyFileToStream(File src, OutputStream out) throws IOException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            byte[] buf = new byte[16384];
            int n;
            long total = 0;
            // total counts the bytes handed to out, and that count is the return value.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
            }
            out.flush();
            return total;
        } finally {
            close(in);
        }
    }

    /**
     * 读文件为字符串（先 readAll 再 new String(charset)）。
     */
    public static String readString(File f, String charset) throws IOException {
        // charset is a name; an unknown name throws UnsupportedEncodingException, which is an
        // IOException, to the caller.
        return new String(readAll(f), charset);
    }

    /**
     * UTF-8 写文件（先 write 字节再 flush，finally 静默 close）。
     */
    public static void writeString(File f, String s) throws IOException {
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file before the new bytes are written.
            out = new FileOutputStream(f);
            out.write(s.getBytes("UTF-8"));
            out.flush();
        } finally {
            close(out);
        }
    }

    /**
     * 静默关闭，所有 IOException/异常吞掉。
     */
    public static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * 静默删除（目录递归先删子项再删自身；返回是否成功删掉）。
     * gotcha：
     * * 整段异常吞掉，删除失败与读取异常都返回 false
     * * 递归无深度保护
     */
    public static boolean deleteQuietly(File f) {
        if (f == null) return false;
        try {
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) {
                    // Children go first because File.delete fails on a non-empty directory; their
                    // results are ignored, so a child that stays shows up only as false from the
                    // final delete of f.
                    for (int i = 0; i < kids.length; i++) deleteQuietly(kids[i]);
                }
            }
            return f.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 确保父目录存在（不存在则 mkdirs；返回是否成功，已存在返回 true）。
     */
    public static boolean ensureParent(File f) {
        File p = f.getParentFile();
        // A null parent, as for a bare relative name like a.txt, counts as success.
        return p == null || p.isDirectory() || p.mkdirs();
    }
}
