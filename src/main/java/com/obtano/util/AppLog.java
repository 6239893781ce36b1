/*
 * Keeps a bounded in-memory list of log entries and mirrors them to a rotating text file in the
 * app's files directory. init must run once before anything reaches disk: it sets up the file
 * paths, starts a background Handler thread and chains a crash handler; entries logged earlier
 * stay in memory only. log adds each entry to memory under lock, then writes INFO and higher
 * synchronously on the caller's thread and posts DEBUG to the writer thread. fileLock serializes
 * every write and rotation. The export helpers build their text from the memory list, not from the
 * file.
 */
package com.obtano.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 应用内诊断日志系统。
 * 特性：
 * <ul>
 *   <li>内存环形缓冲（近期日志），容量有限不耗内存</li>
 *   <li>日志追加到持久文件，上限 1MB，超出切一个备份</li>
 *   <li>全局未捕获异常兜底（写入持久日志，含线程/异常栈）</li>
 *   <li>导出时把设备/系统信息作为日志头一起写入</li>
 * </ul>
 */
public final class AppLog {

    /** 级别：3=debug 4=info 5=warn 6=error。 */
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /** 内存环形缓冲最大条数。 */
    private static final int MEMORY_MAX = 3000;
    /** 持久日志文件上限字节（1MB）。 */
    private static final long FILE_MAX = 1024 * 1024;

    /** 一条日志。 */
    public static final class Entry {
        /**
         * Wall-clock milliseconds, formatted only when the entry is displayed or written.
         */
        public final long time;
        public final int level;
        public final String tag;
        public final String msg;

        Entry(long time, int level, String tag, String msg) {
            this.time = time;
            this.level = level;
            this.tag = tag;
            this.msg = msg;
        }

        public String levelName() {
            switch (level) {
                case ERROR: return "E";
                case WARN: return "W";
                case INFO: return "I";
                case DEBUG: return "D";
                // Any level outside 3 to 6 is shown as V.
                default: return "V";
            }
        }

        public String timeText() {
            // STAMP has no year; exports add the full date once, through header. SimpleDateFormat
            // is not thread-safe, so each use holds it.
            synchronized (STAMP) { return STAMP.format(new Date(time)); }
        }
    }

    /**
     * The oldest entry is at the head. Every writer appends at the tail and trims from the head
     * while size exceeds MEMORY_MAX, so the 3001st entry evicts the first. All access holds lock.
     */
    private static final LinkedList<Entry> memory = new LinkedList<>();
    private static final Object lock = new Object();
    /**
     * Separate from lock, so a slow disk write never blocks callers that only touch the memory
     * list.
     */
    private static final Object fileLock = new Object();
    /**
     * Null until init succeeds, and reset to null if directory setup throws; every file operation
     * checks it first.
     */
    private static File logFile;
    private static File backupFile;
    /**
     * Handler of the single background thread that runs DEBUG writes, flush signals and clear's
     * deletions; null before init.
     */
    private static Handler writer;
    private static final SimpleDateFormat STAMP =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);
    private static final SimpleDateFormat FULL =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * Volatile, so the unlocked first check in init and the checks in log, step and flush see what
     * init set.
     */
    private static volatile boolean ready = false;
    /** 是否记录调试级细节（高频 tts 段）。 */
    private static volatile boolean verbose = false;

    private AppLog() {}

    /** 初始化持久日志目录/文件 + 全局未捕获异常兜底。重复调用无效果。 */
    public static void init(Context ctx) {
        // Double-checked: once ready, the volatile read skips the lock, and the second read under
        // the lock stops two concurrent first calls from both starting a thread.
        if (ready) return;
        synchronized (lock) {
            if (ready) return;
            try {
                File dir = new File(ctx.getApplicationContext().getFilesDir(), "diag");
                if (!dir.exists()) dir.mkdirs();
                logFile = new File(dir, "app.log");
                backupFile = new File(dir, "app.old.log");
            } catch (Exception ignored) {
                // If setup fails, logging carries on in memory only; the writer thread and crash
                // handler are still installed.
                logFile = null;
            }
            HandlerThread t = new HandlerThread("obtano-log", 4);
            t.start();
            writer = new Handler(t.getLooper());
            // ready is set before the two i calls below, so both startup lines are already written
            // to the file.
            ready = true;
            installCrashHandler();
        }
        i("AppLog", "日志系统就绪 dir=" + (logFile == null ? "none" : logFile.getParent()));
        // 设备/系统信息作为日志头（也会写入持久文件，导出时一并带上）
        i("Device", Build.MANUFACTURER + " " + Build.MODEL
                + " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + " | abi=" + (Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?"));
    }

    /** 全局未捕获异常兜底：写入持久日志（含线程名+栈），再交给原 handler。 */
    private static Thread.UncaughtExceptionHandler previousHandler;

    private static void installCrashHandler() {
        // The earlier handler is saved so the crash is still passed on to it after being logged.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    // The entry is built and written directly on the crashing thread, not posted
                    // to the writer thread.
                    String head = "未捕获异常 thread=" + thread.getName();
                    Entry e = new Entry(System.currentTimeMillis(), ERROR, "Crash",
                            head + "（进程即将结束）| " + stackToString(ex));
                    synchronized (lock) {
                        memory.addLast(e);
                        while (memory.size() > MEMORY_MAX) memory.removeFirst();
                    }
                    appendToFile(e);
                } catch (Throwable ignored) {
                }
                // Any failure while logging is swallowed, so the previous handler always receives
                // the exception.
                if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
            }
        });
    }

    /** 记录一条日志。msg 建议带 key=value 键值对，如 "章节加载成功 book=三体 ch=2 ms=150"。 */
    public static void d(String tag, String msg) { log(DEBUG, tag, msg, null); }
    public static void i(String tag, String msg) { log(INFO, tag, msg, null); }
    public static void w(String tag, String msg) { log(WARN, tag, msg, null); }
    public static void e(String tag, String msg) { log(ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable tr) { log(ERROR, tag, msg, tr); }

    /** 设置是否记录调试级细节（高频 tts 段），须显式开启。 */
    public static void setVerbose(boolean v) { verbose = v; }
    public static boolean isVerbose() { return verbose; }

    /** 记录一条步骤日志：级别 WARN，写入内存缓冲并同步落盘。
     *  仅在已初始化且有日志文件时生效。 */
    public static void step(String msg) {
        if (!ready || logFile == null) return;
        try {
            // At WARN level, step lines pass a snapshot filter of WARN or below.
            Entry e = new Entry(System.currentTimeMillis(), WARN, "步骤", msg);
            synchronized (lock) {
                memory.addLast(e);
                while (memory.size() > MEMORY_MAX) memory.removeFirst();
            }
            appendToFile(e);
        } catch (Throwable ignored) {
        }
    }

    /** 高频 TTS 段日志——仅 verbose 开启时记录。 */
    public static void tts(String msg) {
        // With verbose off the message is dropped before log does any work.
        if (!verbose) return;
        log(DEBUG, "TTS", msg, null);
    }

    /** 导出事件专用。 */
    public static void exportEvent(String msg) { log(INFO, "Export", msg, null); }

    private static void log(int level, String tag, String msg, Throwable tr) {
        // A null message becomes empty. With a Throwable, the one-line stack is appended after " |
        // ", or stands alone when msg is empty.
        if (msg == null) msg = "";
        if (tr != null) {
            String st = stackToString(tr);
            if (st.length() > 0) msg = msg + (msg.length() > 0 ? " | " : "") + st;
        }
        final Entry e = new Entry(System.currentTimeMillis(), level, tag, msg);
        synchronized (lock) {
            memory.addLast(e);
            while (memory.size() > MEMORY_MAX) memory.removeFirst();
            // Before init the entry stays in memory only and nothing touches the disk.
            if (!ready) return;
        }
        try {
            // INFO 及以上同步落盘，DEBUG 走单线程 writer
            if (level >= INFO) {
                appendToFile(e);
            } else {
                // DEBUG lines keep their order among themselves, but they may reach the file after
                // INFO lines logged later.
                writer.post(new Runnable() {
                    @Override
                    public void run() { appendToFile(e); }
                });
            }
        } catch (Exception ignored) {
        }
    }

    private static void appendToFile(Entry e) {
        if (logFile == null) return;
        synchronized (fileLock) {
            try {
                // Rotation happens before the write. A file already past 1048576 bytes replaces
                // any old backup, and FileWriter in append mode then starts a fresh file. Disk use
                // stays near twice FILE_MAX.
                if (logFile.length() > FILE_MAX) {
                    Io.deleteQuietly(backupFile);
                    logFile.renameTo(backupFile);
                }
                // The file is opened and closed for every entry, so each line is on disk once
                // appendToFile returns.
                BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true));
                try {
                    bw.write(formatLine(e));
                    bw.newLine();
                } finally {
                    Io.close(bw);
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static String formatLine(Entry e) {
        // Produces "<time> <level letter>/<tag>: <msg>", with a null tag shown as ? and a null
        // message as nothing.
        return e.timeText() + " " + e.levelName() + "/" + (e.tag == null ? "?" : e.tag)
                + ": " + (e.msg == null ? "" : e.msg);
    }

    /** 把异常栈压成单行（换成 ⏎ 符号），便于日志块认读。默认砍在 4000 字防撑爆文件。 */
    private static String stackToString(Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            String s = sw.toString();
            // The cut is made on the multi-line text before newlines are replaced, so the limit
            // counts the raw trace characters.
            if (s.length() > 4000) s = s.substring(0, 4000) + "…(truncated)";
            // 单行化便于表格认读
            return s.replace('\n', '⏎');
        } catch (Exception e) {
            // If rendering the trace fails, only the exception's class name is kept.
            return t.getClass().getSimpleName();
        }
    }

    /** 等待 writer 队列里此前排队的日志写完再返回，最多等 timeoutMs 毫秒。 */
    public static void flush(long timeoutMs) {
        if (!ready) return;
        final OneShotSignal s = new OneShotSignal();
        try {
            // The Handler runs posts in order, so when this signal runs, every DEBUG line queued
            // before it has been written.
            writer.post(new Runnable() {@Override public void run() { s.signal(); }});
        } catch (Exception ignored) { return; }
        // A timeoutMs of 0 waits with no limit, as Object.wait(0) does.
        s.await(timeoutMs);
    }

    private static final class OneShotSignal {
        private final Object lock = new Object();
        private boolean fired;
        void signal() { synchronized (lock) { fired = true; lock.notifyAll(); } }
        void await(long timeout) {
            synchronized (lock) {
                // fired catches a signal that arrives before await takes the monitor, which a bare
                // wait would miss.
                if (fired) return;
                // The interrupt flag is restored so the caller can still see the interruption.
                try { lock.wait(timeout); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
        }
    }

    /** 取内存快照（按 level 过滤，minLevel=0 全量；keyword 非空则按 tag/msg 子串过滤）。 */
    public static List<Entry> snapshot(int minLevel, String keyword) {
        // Trimmed and lowercased once; an all-blank keyword turns off text filtering.
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.CHINA);
        List<Entry> out = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < memory.size(); i++) {
                Entry e = memory.get(i);
                // Levels start at 3, so minLevel 0 keeps everything, while 5 keeps only W and E.
                if (e.level < minLevel) continue;
                if (kw.length() > 0) {
                    // Tag and message are joined with a space, then matched as a case-insensitive
                    // substring.
                    String text = (e.tag == null ? "" : e.tag) + " "
                            + (e.msg == null ? "" : e.msg);
                    if (!text.toLowerCase(Locale.CHINA).contains(kw)) continue;
                }
                out.add(e);
            }
        }
        // The list is a new copy, but it holds the same immutable Entry objects.
        return out;
    }

    /** 内存条数。 */
    public static int count() {
        synchronized (lock) { return memory.size(); }
    }

    /** 清空内存 + 持久日志。 */
    public static void clear() {
        // Memory is cleared at once, while the files are deleted later on the writer thread, after
        // any queued DEBUG lines. Before init the post throws and is ignored.
        synchronized (lock) { memory.clear(); }
        try {
            writer.post(new Runnable() {
                @Override
                public void run() {
                    Io.deleteQuietly(logFile);
                    Io.deleteQuietly(backupFile);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** 持久日志文件绝对路径（可交给用户另存/分享）。 */
    public static String logPath() {
        // Empty before init, or when directory setup failed.
        return logFile == null ? "" : logFile.getAbsolutePath();
    }

    /** 持久日志文件总字节（含备份）。 */
    public static long fileSize() {
        long s = 0;
        // Counts both files, so the total can reach about twice FILE_MAX.
        if (logFile != null && logFile.isFile()) s += logFile.length();
        if (backupFile != null && backupFile.isFile()) s += backupFile.length();
        return s;
    }

    /** 导出用的日志头：设备/系统/生成时间/日志路径。 */
    public static String header() {
        StringBuilder sb = new StringBuilder();
        sb.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("系统：Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        synchronized (FULL) { sb.append("生成时间：").append(FULL.format(new Date())).append("\n"); }
        sb.append("日志路径：").append(logPath()).append("\n");
        return sb.toString();
    }

    /** 把条目列表转成纯文本（日志头 + 每条一行）。 */
    public static String toText(List<Entry> list) {
        StringBuilder sb = new StringBuilder();
        // The entry count describes the list passed in; the file itself is never read.
        sb.append("=== 听书导出 诊断日志 ===\n").append(header());
        sb.append("条目数：").append(list.size()).append("\n");
        sb.append("--------------------------------------------------\n");
        for (int i = 0; i < list.size(); i++) {
            sb.append(formatLine(list.get(i))).append("\n");
        }
        return sb.toString();
    }

    /** 转 markdown 表格格式（时间 | 级别 | 模块 | 内容）。 */
    public static String toMarkdown(List<Entry> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 听书导出 · 诊断日志\n\n");
        sb.append("```\n").append(header()).append("```\n\n");
        sb.append("共 ").append(list.size()).append(" 条。级别：**E** 错误 / **W** 警告 / **I** 关键节点 / **D** 细节。\n\n");
        sb.append("| 时间 | 级别 | 模块 | 内容 |\n|---|---|---|---|\n");
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            // Tag and message go through escape so a pipe or newline cannot break the table row;
            // traces already use ⏎ and stay on one row.
            sb.append("|").append(e.timeText()).append("|").append(e.levelName()).append("|")
                    .append(escape(e.tag)).append("|").append(escape(e.msg)).append("|\n");
        }
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Escaping runs first, so the 300-character limit counts the added backslashes and <br>
        // tags.
        String e = s.replace("|", "\\|").replace("\n", "<br>");
        // 长内容截断，避免 md 撑爆
        return e.length() > 300 ? e.substring(0, 300) + "…" : e;
    }

    /** 以 markdown 返回日志文本；minLevel 最低级别过滤；keyword 关键词过滤。 */
    public static String dump(int minLevel, String keyword) {
        return toMarkdown(snapshot(minLevel, keyword));
    }

    /** 写日志到文件（markdown 或纯文本）。供用户另存为/分享。 */
    public static boolean writeTo(File f, boolean asMarkdown, int minLevel, String keyword) {
        // Only the snapshot for the chosen format is taken.
        String text = asMarkdown ? toMarkdown(snapshot(minLevel, keyword)) : toText(snapshot(minLevel, keyword));
        try {
            Io.ensureParent(f);
            Io.writeString(f, text);
            return true;
        } catch (Exception e) {
            // Any exception while preparing the parent directory or writing the text yields false.
            return false;
        }
    }
}
