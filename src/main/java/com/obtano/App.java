/*
 * Initializes the process in a fixed order: logging first so every later step can write to it,
 * then crash collection, then recovery of interrupted export tasks, then a library check. Recovery
 * reloads the export queue from disk and, when tasks came back, sends a start intent to
 * ExportService. If the system refuses, it sets a flag for a manual restart instead. Each of the
 * last two steps catches its own failures, so neither one can stop startup.
 */
package com.obtano;

import android.app.Application;
import android.content.Intent;

import com.obtano.export.ExportQueue;
import com.obtano.export.ExportService;
import com.obtano.export.ExportState;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.util.AppLog;
import com.obtano.util.CrashTrace;

import java.util.List;

/**
 * 进程级初始化：先初始化日志系统和崩溃收集，再做两件事——
 * 1) 恢复上次中断的导出任务，有未完成任务时自动拉起导出服务续跑；
 * 2) 书库自检，正本文件缺失的书会记进日志。
 * 这两步都自行捕获异常，不影响 App 启动。
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 日志引擎最先初始化，后面的初始化动作都能记录
        AppLog.init(this);
        // 进程第一条日志
        AppLog.i("App", "进程启动");
        // 装上崩溃收集器
        CrashTrace.collect(this);
        // 恢复导出队列
        recoverInterruptedExport();
        // 书库自检（正本丢失能在日志里直接看到）
        reportLibrary();
    }

    /**
     * 把 disk 队列恢复到内存，如果有未完成任务就主动拉起 ExportService。
     * 若系统拒绝后台启动服务，只记一条警告并标记需要手动开始，队列保留，不会 crash。
     */
    private void recoverInterruptedExport() {
        try {
            // The queue receives this context before restoring from disk, and the calls stay in
            // that order.
            ExportQueue.attach(this);
            int restored = ExportQueue.restoreFromDisk();
            // restored counts the tasks put back in memory, and zero skips the service start
            // entirely. With 3 tasks restored, exactly one EXPORT_START intent is sent.
            if (restored > 0) {
                AppLog.exportEvent("启动时发现 " + restored + " 个中断任务，自动拉起服务续跑");
                try {
                    Intent intent = new Intent(this, ExportService.class);
                    intent.setAction(ExportService.ACTION_START);
                    startService(intent);
                } catch (Throwable startErr) {
                    // Set only when startService throws, while the restored queue is left in
                    // place.
                    ExportState.interruptedNeedsManualStart = true;
                    AppLog.w("App", "无法自动拉起服务（Android 后台启动限制），队列已保留，你可以在导出页手动点「开始导出」接着跑");
                }
            }
            // Checked apart from restored, so interruption details are logged even when no task
            // was requeued.
            if (ExportState.wasInterrupted) {
                AppLog.exportEvent("上次中断详情：《" + ExportState.interruptedTitle + "》 " + ExportState.interruptedDone + "/" + ExportState.interruptedTotal);
            }
        } catch (Throwable t) {
            AppLog.e("App", "恢复中断任务失败", t);
        }
    }

    /** 书库自检：记录书的数量，并列出正本文件缺失的书，便于排障。 */
    private void reportLibrary() {
        try {
            List<Book> books = new BookLibrary(this).all();
            AppLog.i("App", "书库载入 " + books.size() + " 本");
            // The count is logged first, then one warning per book whose file check fails.
            for (int i = 0; i < books.size(); i++) {
                Book b = books.get(i);
                if (!b.fileExists()) {
                    AppLog.w("App", "《" + b.title + "》正本文件缺失 path=" + b.path);
                }
            }
        } catch (Exception e) {
            AppLog.w("App", "书库自检失败：" + e.getMessage());
        }
    }
}
