/*
 * Keeps the process-wide export queue in a static list guarded by the class lock, with a sequence
 * counter for job ids and a SharedPreferences file for persistence. Jobs move from PENDING to
 * RUNNING through takeNext and then to DONE or FAILED through finish; cancelAt and clearPending
 * move waiting jobs to CANCELED. Every state change calls persist, which writes only unfinished
 * jobs as JSON through ExportJob.queueToJson. attach must run first: without an application
 * context, persisting, restoring and interrupt marking silently do nothing. The same preferences
 * file holds an "interrupted" flag set by markInterrupted and consumed once by restoreFromDisk,
 * which copies it into ExportState.
 */
package com.obtano.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtano.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出队列：进程内单例 + SharedPreferences 落盘持久化。
 *
 * <p>每次 enqueue / finish / cancel / clear 都会把当前未完成任务下沉到磁盘，
 * 下次可以通过 {@link #restoreFromDisk()} 读回来。
 */
public final class ExportQueue {

    /**
     * Status codes are also stored in the persisted JSON, so existing values must not be
     * renumbered.
     */
    public static final int ST_PENDING = 0;   // 待执行
    public static final int ST_RUNNING = 1;   // 正在执行
    public static final int ST_DONE = 2;      // done
    public static final int ST_FAILED = 3;
    public static final int ST_CANCELED = 4;  // 已取消

    private static final String PREF_QUEUE = "obtano_queue";
    private static final String KEY_JOBS = "jobs";
    private static final String KEY_INTERRUPTED = "interrupted";       // 上一轮被中断时置 true
    private static final String KEY_INTERRUPT_BOOK = "interruptedBook";
    private static final String KEY_INTERRUPT_TITLE = "interruptedTitle";
    private static final String KEY_INTERRUPT_DONE = "interruptedDone";
    private static final String KEY_INTERRUPT_TOTAL = "interruptedTotal";
    private static final String KEY_INTERRUPT_AT = "interruptedAt";

    /**
     * Jobs in enqueue order; terminal jobs stay here until clearFinished or trim removes them, and
     * list positions are what cancelAt indexes.
     */
    private static final List<ExportJob> items = new ArrayList<>();
    /**
     * Only grows: enqueue pre-increments it so the first id is 1, and restoreSeq only ever raises
     * it.
     */
    private static long seq;
    private static Context appContext;

    private ExportQueue() {}

    // ==================== 初始化 ====================

    /** 记下 application context，供落盘使用。 */
    public static synchronized void attach(Context ctx) {
        if (ctx == null) return;
        // The application context is kept rather than the caller's, since it lives as long as the
        // process holding this static field.
        appContext = ctx.getApplicationContext();
    }

    static synchronized long currentSeq() { return seq; }

    /** 落盘恢复后调用，把静态 seq 顶到不会跟磁盘上的任务号撞号。 */
    static synchronized void restoreSeq(long max) { seq = Math.max(seq, max); }

    // ==================== 入队 / 出队 ====================

    public static synchronized long enqueue(ExportJob job) {
        if (job == null) return 0;
        seq++;
        job.jobId = seq;
        job.status = ST_PENDING;
        job.enqueuedAt = System.currentTimeMillis();
        items.add(job);
        AppLog.exportEvent("任务入队 #" + job.jobId + " 《" + job.bookTitle + "》 " + job.chapterCount() + " 章 · " + job.paramSummary());
        persist();   // 入队立即落盘
        return job.jobId;
    }

    /**
     * Any status other than the three terminal ones counts as unfinished, including RUNNING; null
     * counts as finished.
     */
    private static boolean isUnfinished(ExportJob j) {
        return j != null && j.status != ST_DONE && j.status != ST_FAILED && j.status != ST_CANCELED;
    }

    /**
     * Reads items without its own lock; every caller shown is synchronized on the class, which
     * keeps the list stable during the copy.
     */
    private static void persist() {
        if (appContext == null) return;
        try {
            // 只持久化状态非终结的任务（pending + running）
            List<ExportJob> subset = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                ExportJob j = items.get(i);
                if (isUnfinished(j)) subset.add(j);
            }
            // An empty unfinished set is stored as "" rather than as an empty JSON array, which
            // restore treats as nothing to load.
            String json = subset.isEmpty() ? "" : ExportJob.queueToJson(subset);
            appContext.getSharedPreferences(PREF_QUEUE, Context.MODE_PRIVATE).edit()
                .putString(KEY_JOBS, json)
                .apply();
        } catch (Throwable t) {
            AppLog.e("ExportQueue", "队列落盘失败（不影响本次导出）", t);
        }
    }

    /** 从磁盘恢复未完成任务（一律回到 PENDING）。 */
    public static synchronized int restoreFromDisk() {
        if (appContext == null) return 0;
        // Restoring only into an empty queue prevents duplicating jobs; in that case the interrupt
        // flag is also left unread and stays set.
        if (items.size() > 0) return 0;   // 已经有内存队列就不动
        try {
            SharedPreferences p = appContext.getSharedPreferences(PREF_QUEUE, Context.MODE_PRIVATE);
            // 读取上次导出被中断的标记
            boolean interrupted = p.getBoolean(KEY_INTERRUPTED, false);
            String iBook = p.getString(KEY_INTERRUPT_BOOK, "");
            String iTitle = p.getString(KEY_INTERRUPT_TITLE, "");
            int iDone = p.getInt(KEY_INTERRUPT_DONE, 0);
            int iTotal = p.getInt(KEY_INTERRUPT_TOTAL, 0);
            long iAt = p.getLong(KEY_INTERRUPT_AT, 0);
            if (interrupted) {
                StringBuilder msg = new StringBuilder();
                msg.append("⚠ 上次的导出被系统中断了");
                if (iTitle.length() > 0) {
                    msg.append("（").append(iTitle);
                    // Progress is shown only when both counts are positive, e.g. title "X", done
                    // 5, total 12 appends "X，跑到 5/12" in parentheses; a blank title omits the
                    // whole parenthetical.
                    if (iDone > 0 && iTotal > 0) msg.append("，跑到 ").append(iDone).append('/').append(iTotal);
                    msg.append("）");
                }
                msg.append("\n已完成的章节都还在，接着跑会跳过它们，不会重复合成。");
                AppLog.exportEvent(msg.toString());
                // Resetting the flag here makes the warning appear on one restore only, while
                // ExportState keeps the details for the UI.
                p.edit().putBoolean(KEY_INTERRUPTED, false).apply();
                // 在内存里也记一份，UI 直接读
                ExportState.interruptedBook = iBook;
                ExportState.interruptedTitle = iTitle;
                ExportState.interruptedDone = iDone;
                ExportState.interruptedTotal = iTotal;
                ExportState.interruptedAt = iAt;
                ExportState.wasInterrupted = true;
            }
            String json = p.getString(KEY_JOBS, "");
            // queueFromJson also raises seq from the saved value, so restored and new jobs cannot
            // share an id.
            List<ExportJob> saved = ExportJob.queueFromJson(json);
            if (saved == null || saved.isEmpty()) return 0;
            for (int i = 0; i < saved.size(); i++) {
                ExportJob j = saved.get(i);
                // 恢复的任务一律回到待执行
                j.status = ST_PENDING;
                items.add(j);
            }
            AppLog.exportEvent("已从落盘恢复 " + saved.size() + " 个未完成任务");
            return saved.size();
        } catch (Throwable t) {
            AppLog.e("ExportQueue", "队列恢复失败", t);
            return 0;
        }
    }

    // ==================== 中断信号 ====================

    /**
     * 把"上次导出中断"信号落盘。
     * {@link #restoreFromDisk} 会以此决定要不要提示"上次中断了"。
     */
    public static synchronized void markInterrupted(String bookId, String bookTitle,
                                                    int done, int total) {
        if (appContext == null) return;
        // With nothing unfinished there is nothing to resume, so the flag is cleared instead of
        // set and the next start shows no warning.
        boolean any = false;
        for (int i = 0; i < items.size(); i++) {
            if (isUnfinished(items.get(i))) { any = true; break; }
        }
        if (!any) {
            // 没有未完成任务：清掉旧的中断标记
            clearInterrupted();
            return;
        }
        try {
            // Writes are applied asynchronously by SharedPreferences; the timestamp is taken now,
            // not passed by the caller.
            appContext.getSharedPreferences(PREF_QUEUE, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_INTERRUPTED, true)
                .putString(KEY_INTERRUPT_BOOK, bookId == null ? "" : bookId)
                .putString(KEY_INTERRUPT_TITLE, bookTitle == null ? "" : bookTitle)
                .putInt(KEY_INTERRUPT_DONE, done)
                .putInt(KEY_INTERRUPT_TOTAL, total)
                .putLong(KEY_INTERRUPT_AT, System.currentTimeMillis())
                .apply();
            // 顺带把队列也落一次盘
            persist();
        } catch (Throwable t) {
            AppLog.e("ExportQueue", "标记中断失败", t);
        }
    }

    /**
     * Like the other writers, this is a no-op before attach, and write errors are ignored.
     */
    public static synchronized void clearInterrupted() {
        if (appContext == null) return;
        try {
            appContext.getSharedPreferences(PREF_QUEUE, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_INTERRUPTED, false).apply();
        } catch (Throwable ignored) {}
    }

    // ==================== 调度 ====================

    /**
     * 取一个待执行任务并把它的状态置为 RUNNING。
     * 没有可执行任务返回 null。
     */
    public static synchronized ExportJob takeNext() {
        // Picks the earliest PENDING job in list order, giving FIFO execution; it does not check
        // whether another job is already RUNNING, so callers decide when to take the next job.
        for (int i = 0; i < items.size(); i++) {
            ExportJob j = items.get(i);
            if (j.status == ST_PENDING) {
                j.status = ST_RUNNING;
                return j;
            }
        }
        return null;
    }

    /** 把某条任务的状态置为终态（有失败为 FAILED，否则 DONE）并落盘。 */
    public static synchronized void finish(ExportJob job, boolean failed, String summary) {
        if (job == null) return;
        // A terminal status makes persist drop this job from disk, while it stays visible in
        // memory until cleared.
        job.status = failed ? ST_FAILED : ST_DONE;
        job.resultSummary = summary == null ? "" : summary;
        AppLog.exportEvent("任务收尾 #" + job.jobId + " 状态=" + job.status + " " + job.resultSummary);
        persist();
    }

    /** UI 主动取消某条待执行的任务；正在跑的与已结束的保持原状态。 */
    public static synchronized void cancelAt(int index) {
        // index is a position in items, matching the order returned by snapshot; a clearFinished
        // in between shifts positions.
        if (index < 0 || index >= items.size()) return;
        ExportJob j = items.get(index);
        if (j.status != ST_PENDING) return;   // 正在跑不能直接取消，已结束的不改结果
        j.status = ST_CANCELED;
        AppLog.exportEvent("取消排队任务 #" + j.jobId + " 《" + j.bookTitle + "》");
        persist();
    }

    /** 清空当前队列里所有 PENDING（不打断 RUNNING）。 */
    public static synchronized int clearPending() {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            ExportJob j = items.get(i);
            // Only PENDING jobs change; a RUNNING job keeps running. persist runs even when
            // nothing changed.
            if (j.status == ST_PENDING) { j.status = ST_CANCELED; n++; }
        }
        if (n > 0) AppLog.exportEvent("清空待执行队列，移除 " + n + " 个任务");
        persist();
        return n;
    }

    /** 清空已完成 / 失败 / 取消掉的历史。 */
    public static synchronized int clearFinished() {
        int n = 0;
        List<ExportJob> kept = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ExportJob j = items.get(i);
            if (j.status == ST_DONE || j.status == ST_FAILED || j.status == ST_CANCELED) {
                n++;
            } else {
                kept.add(j);
            }
        }
        // The list is rebuilt only when something was removed, keeping remaining jobs in their
        // original order; persisted data is unchanged because terminal jobs were never written.
        if (n > 0) { items.clear(); items.addAll(kept); }
        persist();
        return n;
    }

    // ==================== 查询 ====================

    public static synchronized List<ExportJob> snapshot() { return new ArrayList<>(items); }

    public static synchronized int pendingCount() {
        int n = 0;
        for (int i = 0; i < items.size(); i++) if (items.get(i).status == ST_PENDING) n++;
        return n;
    }

    public static synchronized int finishedCount() {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            int s = items.get(i).status;
            if (s == ST_DONE || s == ST_FAILED || s == ST_CANCELED) n++;
        }
        return n;
    }

    public static synchronized int totalCount() { return items.size(); }

    /**
     * Calls the synchronized pendingCount while holding the same lock, which Java monitors allow
     * on the same thread.
     */
    public static synchronized boolean hasPending() { return pendingCount() > 0; }

    /**
     * Returns the first RUNNING job found, or null when none is running.
     */
    public static synchronized ExportJob running() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).status == ST_RUNNING) return items.get(i);
        return null;
    }

    /** 队列空闲（无待执行、无运行中）时清掉已结束的条目。 */
    public static synchronized void trim() {
        // Clearing history only when nothing is pending or running keeps list positions stable
        // while the UI may still act on queued jobs.
        if (pendingCount() > 0 || running() != null) return;
        clearFinished();
    }

    /** 给日志用的队列摘要。 */
    public static synchronized String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("队列：").append(pendingCount()).append(" 待跑 / ").append(items.size()).append(" 总数");
        ExportJob r = running();
        if (r != null) sb.append(" · 当前 #").append(r.jobId).append(' ').append(r.bookTitle);
        return sb.toString();
    }

    /**
     * Pure lookup with no queue state, so it needs no lock; unknown codes map to "?".
     */
    public static String statusText(int s) {
        switch (s) {
            case ST_PENDING: return "排队中";
            case ST_RUNNING: return "进行中";
            case ST_DONE: return "已完成";
            case ST_FAILED: return "有失败";
            case ST_CANCELED: return "已取消";
            default: return "?";
        }
    }
}
