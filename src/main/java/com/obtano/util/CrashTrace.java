/*
 * Reads the system's own record of how this app's process last ended and writes it line by line
 * into AppLog for diagnosis. collect is the only entry point: it checks the API level, asks
 * ActivityManager for up to five recent exit records and passes only the newest to report. report
 * logs the reason, time, importance and description, then streams any trace text through
 * readTrace, which stops after 80 lines. Nothing is thrown to callers; every failure becomes a
 * single log line, and the class keeps no state beyond the line-cap constant.
 */
package com.obtano.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * APP 崩溃追溯：读取系统记录的上一次进程退出（{@link ApplicationExitInfo}，API 30+），
 * 把原因、时间、前后台状态、系统描述与 tombstone 片段写进 {@link AppLog}，供诊断。
 * 该记录由系统保存，不依赖应用在崩溃时还能写文件。
 */
public final class CrashTrace {
    private CrashTrace() {
    }

    /** 尾部采集的最大行数。 */
    private static final int MAX_TRACE_LINES = 80;

    /**
     * 采集并记录最近一次进程退出信息；任何异常只记一行日志，不向外抛。
     *
     * @param context 用于取 ActivityManager 与包名。
     */
    public static void collect(Context context) {
        if (context == null) return;
        try {
            // API < 30 拿不到，记一行方便现场分辨版本
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30
                // (R), so older systems log their SDK number and stop here.
                AppLog.step("CrashTrace:系统低于 API 30，拿不到系统退出记录（" + Build.VERSION.SDK_INT + "）");
                return;
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            String packageName = context.getPackageName();
            // The arguments are the package, pid 0 for any process, and a limit of 5 records; the
            // list comes newest first, so index 0 is the latest exit.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(packageName, 0, 5);
            if (exits == null || exits.isEmpty()) {
                AppLog.step("CrashTrace:没有历史退出记录");
                return;
            }
            // 只报最新一次
            for (int i = 0; i < exits.size(); i++) {
                ApplicationExitInfo info = exits.get(i);
                if (info == null) continue;
                // Only index 0 is ever reported: if it is null the loop moves on to index 1 and
                // then breaks, so a null first record logs nothing after the header checks.
                if (i > 0) break;
                report(info);
            }
        } catch (Throwable t) {
            AppLog.step("CrashTrace:采集失败 " + t.getClass().getSimpleName() + " " + t.getMessage());
        }
    }

    private static void report(ApplicationExitInfo info) {
        int reason = info.getReason();
        String reasonName = reasonName(reason);
        AppLog.step("=== 上一次进程退出 ===");
        AppLog.step("原因: " + reasonName + " (reason=" + reason + ")");
        AppLog.step("时间: " + formatTime(info.getTimestamp()));
        // Importance is logged as its raw number and compared only against IMPORTANCE_FOREGROUND,
        // so a visible but non-foreground value prints 前台=false.
        AppLog.step("重要性: " + info.getImportance() + " 前台=" + isForeground(info.getImportance()));

        String desc = info.getDescription();
        if (desc != null && desc.length() > 0) {
            AppLog.step("系统描述: " + desc);
        }

        // 系统提供的 tombstone / trace 文本，逐行写入日志
        try {
            // A null stream skips the tombstone section without a log line, while an IOException
            // logs one line; the other fields above are already written either way.
            InputStream trace = info.getTraceInputStream();
            if (trace != null) {
                AppLog.step("--- tombstone 片段 ---");
                readTrace(trace);
            }
        } catch (IOException e) {
            AppLog.step("tombstone 读不出来（系统没给）");
        }
    }

    private static String formatTime(long epochMillis) {
        try {
            // The pattern has no year and uses the device's default time zone; a new formatter per
            // call avoids sharing SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
            return sdf.format(new Date(epochMillis));
        } catch (Throwable t) {
            return String.valueOf(epochMillis);
        }
    }

    /** 进程当时是否处于前台（IMPORTANCE_FOREGROUND）。 */
    private static boolean isForeground(int importance) {
        return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * 退出原因码 → 中文名。
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR 卡死";
            case ApplicationExitInfo.REASON_CRASH: return "Java 异常崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native 崩溃 (SIGSEGV/SIGABRT)";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "资源占用过多被杀";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "内存不足被杀";
            case ApplicationExitInfo.REASON_SIGNALED: return "被信号杀死";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "用户主动退出";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "被划掉/后台回收";
            default: return "其它原因";
        }
    }

    private static void readTrace(InputStream in) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n = 0;
            String line;
            // n counts every line read, blank ones included, so the cap limits lines consumed
            // rather than lines logged; testing n first means no line past the cap is read.
            while (n < MAX_TRACE_LINES && (line = reader.readLine()) != null) {
                n++;
                if (line.trim().length() == 0) continue;
                AppLog.step("T " + line.trim());
            }
            // The marker tells readers that the log holds only the head of the trace once 80 lines
            // have been consumed.
            if (n >= MAX_TRACE_LINES) AppLog.step("T ...(tombstone 截断)");
        } catch (Throwable t) {
            AppLog.step("CrashTrace:tombstone 读到一半失败 " + t.getClass().getSimpleName() + " " + t.getMessage());
        } finally {
            try {
                // Closing the reader also closes the system-provided trace stream; close errors
                // are swallowed like read errors above.
                if (reader != null) reader.close();
            } catch (Exception ignored) {
            }
        }
    }
}
