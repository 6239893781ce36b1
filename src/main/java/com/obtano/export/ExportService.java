/*
 * Runs the export queue in the foreground. EXPORT_START adds the job carried by the intent unless
 * the queue already holds it, then starts one worker thread unless a run is going; the worker
 * takes jobs with ExportQueue.takeNext until none is left or a stop was asked. A job parses its
 * book, opens one TextToSpeech and synthesizes each chosen chapter chunk by chunk into part files
 * (each chunk waited for within a time limit and tried up to maxAttempts times), commits them into
 * the chapter's WAV, copies it to the public folders and the custom folder when the job says so,
 * and ends with meta.json, the playlist and ExportQueue.finish. Progress goes to the static
 * ExportState, which the screens, the notification and the floating window read. EXPORT_STOP ends
 * the run after the chunk in progress; EXPORT_CLEAR drops the pending jobs. The worker's end is
 * handed to the main thread, which starts another run if a job arrived meanwhile, or stops the
 * service.
 */
package com.obtano.export;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.obtano.R;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.model.Chapter;
import com.obtano.parse.BookParser;
import com.obtano.tts.SentenceSplitter;
import com.obtano.tts.TtsCatalog;
import com.obtano.ui.ExportActivity;
import com.obtano.ui.FloatingWindow;
import com.obtano.util.AppLog;
import com.obtano.util.Io;
import com.obtano.util.MediaStorePublisher;
import com.obtano.util.SafExport;
import com.obtano.util.Settings;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 导出服务：前台跑队列，一章一章合成 WAV。
 */
public class ExportService extends Service {

    /**
     * onStartCommand handles any other action as a start, including a null intent or a null
     * action.
     */
    public static final String ACTION_START = "com.obtano.action.EXPORT_START";
    public static final String ACTION_STOP = "com.obtano.action.EXPORT_STOP";
    public static final String ACTION_CLEAR = "com.obtano.action.EXPORT_CLEAR";

    /**
     * The run channel is low importance and carries the ongoing progress. The done channel is
     * default importance and carries the end summary. Both are created in onCreate on API 26 and
     * up.
     */
    private static final String CHANNEL_RUN = "export_progress";
    private static final String CHANNEL_DONE = "export_done";
    /**
     * NOTIF_RUN is the foreground notification, and notifyProgress replaces it. NOTIF_DONE has its
     * own id, so stopForeground(STOP_FOREGROUND_REMOVE) in endRun takes away only the progress
     * notification and the summary stays.
     */
    private static final int NOTIF_RUN = 1;
    private static final int NOTIF_DONE = 2;
    /** 引擎起不来时最多等多久（与自检一致）。 */
    private static final long INIT_TIMEOUT_S = 20;
    /** 每块的保底等待：引擎起步和最短的块也有这么多。 */
    private static final long CHUNK_FLOOR_MS = 3000;

    /**
     * The worker posts onRunEnded and the floating-window call through this handler, so the worker
     * field is only ever touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** 非空 = 正在跑；只在主线程读写。 */
    private Thread worker;
    /** 停止请求：当前这一块合成完就停。 */
    private volatile boolean stopRequested;
    /**
     * Acquired in startRun only while null and released in endRun. When onRunEnded chains straight
     * into another run, the lock already held is kept and nothing new is acquired.
     */
    private PowerManager.WakeLock wakeLock;

    /** 一章没做完就停下时 exportChapter 的返回值。 */
    private static final String STOPPED = "已停止";

    /**
     * Runs once per service instance, before its first onStartCommand, so logging and the queue
     * are attached before any job is enqueued.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.init(this);
        ExportQueue.attach(this);
        // The saved verbose switch has to hold after a process restart, not only after a change
        // on the diagnostics page.
        AppLog.setVerbose(Settings.verboseTts(this));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; builder uses the channel-less constructor below that.
        if (nm != null && Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_RUN,
                    getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_DONE,
                    getString(R.string.notif_channel_done), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The service is start-only; nothing binds to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, such as a restart of the service, falls through to the start branch and
        // only resumes what is pending.
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // The flag is read before each job, each chapter and each chunk, never during a
            // synthesis. With no worker there is nothing to stop, so only this start id is
            // released.
            if (worker != null) {
                stopRequested = true;
                AppLog.exportEvent("收到停止请求，当前这一块合成完就停");
            } else {
                stopSelf(startId);
            }
        } else if (ACTION_CLEAR.equals(action)) {
            // Only pending jobs go; the job in progress keeps running, and the service stops here
            // only when idle.
            ExportQueue.clearPending();
            if (worker == null) stopSelf(startId);
        } else {
            // A missing jobId extra reads as 0, which queueHolds never counts as a duplicate, so
            // such an intent is always enqueued.
            if (intent != null && intent.hasExtra("bookId") && !queueHolds(intent.getLongExtra("jobId", 0))) {
                ExportQueue.enqueue(ExportJob.fromIntent(intent));
            }
            // startForegroundService obliges every start to reach startForeground.
            goForeground();
            // While a run is going, the new job waits in the queue and the running worker's
            // takeNext loop picks it up.
            if (worker == null) startRun();
        }
        return START_NOT_STICKY;
    }

    /**
     * Linear scan of a snapshot of the queue; for example, jobId 42 already queued returns true
     * and blocks the second enqueue.
     */
    private static boolean queueHolds(long jobId) {
        if (jobId == 0) return false;
        List<ExportJob> all = ExportQueue.snapshot();
        for (int i = 0; i < all.size(); i++) if (all.get(i).jobId == jobId) return true;
        return false;
    }

    // ==================== 一轮 ====================

    private void startRun() {
        // A start that enqueued nothing still reached goForeground, so endRun here removes that
        // notification and stops the service.
        if (!ExportQueue.hasPending()) {
            endRun();
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obtano:export");
            // With reference counting off, the single release in endRun frees the lock.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
        AppLog.exportEvent("导出开始 " + ExportQueue.describe());
        // The worker loop stops at a stop request or when takeNext returns null. Throwable is
        // caught so the main-thread post below always runs; without it, worker would stay non-null
        // and the service would never stop.
        worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ExportJob job;
                    while (!stopRequested && (job = ExportQueue.takeNext()) != null) runJob(job);
                } catch (Throwable t) {
                    AppLog.e("ExportService", "导出线程异常", t);
                }
                main.post(new Runnable() {
                    @Override public void run() { onRunEnded(); }
                });
            }
        }, "export-worker");
        worker.start();
    }

    /** 主线程：一轮结束。停了就收摊；没停而又来了新任务就接着跑。 */
    private void onRunEnded() {
        // stopRequested is reset so the next run starts clean. After a stop, pending jobs stay
        // queued but no new run starts.
        worker = null;
        boolean stopped = stopRequested;
        stopRequested = false;
        // This covers a job that arrived after the worker's last takeNext returned null but before
        // this post ran. The new run reuses the held wake lock and the foreground notification.
        if (!stopped && ExportQueue.hasPending()) {
            startRun();
            return;
        }
        // A run that ended on its own or by a stop leaves nothing to report at the next start.
        ExportQueue.clearInterrupted();
        endRun();
    }

    /**
     * stopSelf() without a start id stops the service whatever starts came before. A later start
     * creates a fresh instance.
     */
    private void endRun() {
        ExportQueue.trim();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        // The flag form exists from API 24; older versions use the boolean form, where true also
        // removes the notification.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        stopSelf();
    }

    // ==================== 一个任务 ====================

    private void runJob(ExportJob job) {
        // Counters, stage and stopped are reset per job, so every figure in summary refers to this
        // job only.
        ExportState.reset(job.bookId, job.bookTitle, job.chapterCount(), job.jobId);
        AppLog.exportEvent("开始任务 #" + job.jobId + " 《" + job.bookTitle + "》 " + job.chapterCount() + " 章");
        // The window closes itself once ExportState.running is false, so it opens after reset.
        main.post(new Runnable() {
            @Override public void run() { FloatingWindow.get(ExportService.this).showIfAllowed(); }
        });
        notifyProgress();
        ExportState.setStage("读取书籍");
        // A missing book, a missing file or a parse error each becomes one error, and the job ends
        // as failed before any chapter starts.
        Book book = new BookLibrary(this).findById(job.bookId);
        List<Chapter> chapters;
        try {
            if (book == null) throw new IllegalStateException("书库里找不到这本书");
            if (!book.fileExists()) throw new IllegalStateException("书籍文件已丢失，请重新导入");
            chapters = BookParser.parse(book).chapters;
        } catch (Exception e) {
            // A message-less exception reports its class name, for example "NullPointerException".
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            ExportState.addError(why);
            endJob(job, "《" + job.bookTitle + "》没法导出：" + why, true);
            return;
        }
        ExportStore store = new ExportStore(this, book.id);
        store.prepare(chapters);
        ExportState.engineLabel = TtsCatalog.engineLabel(this, job.enginePkg);
        ExportState.voiceLabel = job.voiceName.length() == 0 ? "引擎默认" : job.voiceName;
        ExportState.outputDir = store.dirPath();
        // Recorded with 0 done before any chapter and refreshed after each chapter. onRunEnded
        // clears it once the run ends on its own or by a stop, so the record remains only for a
        // run that never reached onRunEnded.
        ExportQueue.markInterrupted(book.id, book.title, 0, job.chapterCount());

        ExportState.setStage("启动引擎");
        // Blocks the worker for up to INIT_TIMEOUT_S seconds.
        TextToSpeech tts = openTts(job.enginePkg);
        if (tts == null) {
            ExportState.addError("TTS 引擎 " + ExportState.engineLabel + " 初始化失败");
            endJob(job, "《" + book.title + "》没法导出：TTS 引擎起不来", true);
            return;
        }
        Speech speech = new Speech(tts, job);
        try {
            // indices are positions in the freshly parsed chapter list. If the book now parses to
            // 4 chapters, index 5 fails as "第 6 章" and the loop continues.
            for (int k = 0; k < job.indices.length && !stopRequested; k++) {
                int index = job.indices[k];
                if (index < 0 || index >= chapters.size()) {
                    ExportState.failed++;
                    ExportState.addError("第 " + (index + 1) + " 章不在书里了（书被换过？）");
                    continue;
                }
                Chapter c = chapters.get(index);
                ExportState.currentChapter = c.title;
                ExportState.currentChapterId = c.id;
                // A chapter that already has its WAV keeps it and counts as done.
                if (store.isCompleted(c.id)) {
                    // A skipped chapter also counts toward done, so "完成 done/total" includes
                    // skips, and a job made only of skips is not an error.
                    ExportState.skipped++;
                    ExportState.done++;
                    continue;
                }
                // STOPPED counts as neither done nor failed.
                String err = exportChapter(speech, job, book, store, c);
                if (err == null) {
                    ExportState.done++;
                } else if (!STOPPED.equals(err)) {
                    ExportState.failed++;
                    ExportState.addError("第 " + (index + 1) + " 章《" + c.title + "》：" + err);
                    AppLog.w("ExportService", "章节失败 《" + c.title + "》：" + err);
                }
                ExportQueue.markInterrupted(book.id, book.title, ExportState.done, job.chapterCount());
                notifyProgress();
            }
        } finally {
            // The engine is shut down even if exportChapter throws.
            speech.shutdown();
        }
        // A failed run shows the step where it stopped, not this bookkeeping one.
        String lastStage = ExportState.stage;
        ExportState.setStage("写清单");
        // The manifest and playlist are rewritten even after a stop or failed chapters, covering
        // every chapter of the book.
        store.writeMeta(book, chapters, ExportState.engineLabel);
        store.writePlaylist(book, chapters);
        ExportState.setStage(lastStage);
        // A job that produced or kept nothing is an error, unless the user stopped it.
        endJob(job, summary(book.title), ExportState.done == 0 && !stopRequested);
    }

    /**
     * For example, with done 3 of 5, 1 skipped, 2 failed and no new audio, this gives "《T》完成 3/5
     * 章（其中 1 章已有成品，跳过），失败 2 章". The duration and size part is added only when bytes were produced.
     */
    private String summary(String title) {
        StringBuilder sb = new StringBuilder("《").append(title).append("》");
        if (stopRequested) sb.append("已停止，");
        sb.append("完成 ").append(ExportState.done).append('/').append(ExportState.total).append(" 章");
        if (ExportState.skipped > 0) sb.append("（其中 ").append(ExportState.skipped).append(" 章已有成品，跳过）");
        if (ExportState.failed > 0) sb.append("，失败 ").append(ExportState.failed).append(" 章");
        if (ExportState.producedBytes > 0) {
            sb.append("，新产出 ").append(WavTool.humanDuration(ExportState.producedMillis))
                    .append(" / ").append(WavTool.humanSize(ExportState.producedBytes));
        }
        return sb.toString();
    }

    /**
     * The queue marks the job as an error when error is set or any chapter failed, while
     * ExportState.finish gets only error. stopped is set first so that readers of the finished
     * state see it.
     */
    private void endJob(ExportJob job, String summary, boolean error) {
        if (stopRequested) ExportState.stopped = true;
        ExportQueue.finish(job, error || ExportState.failed > 0, summary);
        ExportState.finish(summary, error);
        AppLog.exportEvent(summary);
        notifyDone(summary);
    }

    /** 一章：分块合成 → 合并落盘 → 按任务设置复制出去。成功返回 null，否则原因（停了返回 STOPPED）。 */
    private String exportChapter(Speech speech, ExportJob job, Book book, ExportStore store, Chapter c) {
        // chunkBudget bounds the size of each piece passed to one synthesizeToFile call.
        List<String> chunks = SentenceSplitter.chunk(c.text, job.chunkBudget);
        if (chunks.isEmpty()) return "章节没有可读的文字";
        File[] parts = new File[chunks.size()];
        ExportState.chunkTotal = chunks.size();
        ExportState.setStage("合成中");
        for (int i = 0; i < chunks.size(); i++) {
            // Checked before each chunk, so a stop never cuts a synthesis short.
            if (stopRequested) return STOPPED;
            ExportState.chunkIndex = i;
            parts[i] = store.partFile(c.id, i);
            String err = null;
            // maxAttempts of 0 or less still gives one attempt.
            int tries = Math.max(1, job.maxAttempts);
            for (int attempt = 1; attempt <= tries; attempt++) {
                ExportState.attempt = attempt;
                long t0 = System.currentTimeMillis();
                // The utterance id is unique per chapter, chunk and attempt, for example "c7:3:2".
                // A late callback for attempt 1 therefore cannot end attempt 2's wait in
                // Speech.end.
                err = speech.synthesize(chunks.get(i), parts[i], c.id + ":" + i + ":" + attempt);
                AppLog.tts("《" + c.title + "》块 " + (i + 1) + "/" + chunks.size() + " 第 " + attempt + " 次 "
                        + chunks.get(i).length() + " 字 " + (System.currentTimeMillis() - t0) + "ms → "
                        + (err == null ? "ok" : err));
                if (err == null) break;
            }
            if (err != null) {
                // A chunk that fails every attempt fails the whole chapter. All parts written so
                // far are deleted and nothing is committed.
                for (int j = 0; j <= i; j++) Io.deleteQuietly(parts[j]);
                return "第 " + (i + 1) + "/" + chunks.size() + " 块试了 " + tries + " 次都没成：" + err;
            }
            notifyProgress();
        }
        ExportState.setStage("合并音频");
        File out = store.commit(parts, c);
        if (out == null) return "分块合并或落盘失败";
        // The produced totals grow only for chapters committed in this job, not for skipped ones.
        ExportState.producedBytes += out.length();
        ExportState.producedMillis += WavTool.probe(out).millis();
        if (job.syncPublic) {
            ExportState.setStage("同步公共目录");
            // A failed public copy is only logged; the chapter still counts as done. The
            // custom-folder copy result is not checked either.
            if (MediaStorePublisher.publish(this, out, book.title) == null) {
                AppLog.w("ExportService", "同步公共目录失败 " + out.getName());
            }
        }
        if (job.customTree.length() > 0) {
            ExportState.setStage("复制到自定义目录");
            SafExport.publishAll(this, Uri.parse(job.customTree), book.title, Collections.singletonList(out));
        }
        // Restores the stage for the next chapter after the merge and copy stages.
        ExportState.setStage("合成中");
        return null;
    }

    // ==================== TTS ====================

    /** 建一个 TextToSpeech 并等它 onInit；失败或超时返回 null。 */
    private TextToSpeech openTts(String enginePkg) {
        // The listener writes through a one-element array because the anonymous class can capture
        // only final locals. ERROR stays as the status if onInit never arrives.
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] status = {TextToSpeech.ERROR};
        TextToSpeech.OnInitListener l = new TextToSpeech.OnInitListener() {
            @Override public void onInit(int s) {
                status[0] = s;
                latch.countDown();
            }
        };
        TextToSpeech tts;
        try {
            // An empty package uses the constructor that picks the system default engine.
            tts = enginePkg == null || enginePkg.length() == 0
                    ? new TextToSpeech(this, l) : new TextToSpeech(this, l, enginePkg);
        } catch (Exception e) {
            AppLog.e("ExportService", "创建 TextToSpeech 失败", e);
            return null;
        }
        boolean arrived = await(latch, INIT_TIMEOUT_S * 1000);
        if (!arrived || status[0] != TextToSpeech.SUCCESS) {
            AppLog.w("ExportService", "TTS 初始化失败 arrived=" + arrived + " status=" + status[0]);
            // A created but unusable engine is shut down so its binding is not left open.
            try { tts.shutdown(); } catch (Exception ignored) {}
            return null;
        }
        return tts;
    }

    /** 等回调，最多 ms 毫秒；被打断按没等到算，并保留打断标记。 */
    private static boolean await(CountDownLatch latch, long ms) {
        try {
            // An interrupt counts as a timeout and keeps the thread's interrupt flag set for later
            // checks.
            return latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 一个任务用的引擎：参数下发一次，逐块合成并等回调。 */
    private static final class Speech {
        /**
         * waitingFor, latch and ok are written by the worker and read in the listener callbacks,
         * which need not run on the worker thread, hence volatile.
         */
        private final TextToSpeech tts;
        private final ExportJob job;
        private final boolean hasVoice;
        /**
         * Starts null, so the first applyLanguage always calls setLanguage.
         */
        private Locale current;
        private volatile String waitingFor = "";
        private volatile CountDownLatch latch;
        private volatile boolean ok;

        Speech(TextToSpeech tts, ExportJob job) {
            this.tts = tts;
            this.job = job;
            // Rate and pitch are set once per job and apply to every chunk.
            tts.setSpeechRate(job.rate);
            tts.setPitch(job.pitch);
            // A chosen voice carries its own language, so it wins over the language mode.
            hasVoice = applyVoice(job.voiceName);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                // onStop also ends the wait as a failure, which covers the stop issued after a
                // timeout.
                @Override public void onDone(String id) { end(id, true); }
                @Override public void onError(String id) { end(id, false); }
                @Override public void onError(String id, int code) { end(id, false); }
                @Override public void onStop(String id, boolean interrupted) { end(id, false); }
            });
        }

        /**
         * Only an exact name match is used, and only a SUCCESS from setVoice counts. A missing
         * voice or an exception falls back to the engine default and the language mode.
         */
        private boolean applyVoice(String name) {
            if (name == null || name.length() == 0) return false;
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) for (Voice v : voices) {
                    if (v != null && name.equals(v.getName())) return tts.setVoice(v) == TextToSpeech.SUCCESS;
                }
            } catch (Exception ignored) {
            }
            AppLog.w("ExportService", "引擎里没有音色 " + name + "，用引擎默认音色");
            return false;
        }

        private void end(String id, boolean success) {
            // latch is read once into a local, so a new latch set by the worker in between cannot
            // be counted down by this call.
            CountDownLatch l = latch;
            // A late callback of an earlier, timed-out utterance must not end the current wait.
            if (l == null || !waitingFor.equals(id)) return;
            ok = success;
            l.countDown();
        }

        /** 合成一块到 out；成功返回 null，否则原因。 */
        String synthesize(String text, File out, String uid) {
            // The old part file is deleted first, so WavTool.isValid cannot pass on a file left by
            // an earlier attempt.
            Io.deleteQuietly(out);
            if (!hasVoice) applyLanguage(text);
            // ok, waitingFor and latch are all set before synthesizeToFile, so even an immediate
            // callback finds the new latch and id.
            ok = false;
            waitingFor = uid;
            latch = new CountDownLatch(1);
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);
            int r;
            try {
                r = tts.synthesizeToFile(text, params, out, uid);
            } catch (Exception e) {
                r = TextToSpeech.ERROR;
            }
            // A rejected request returns at once without waiting for a callback.
            if (r != TextToSpeech.SUCCESS) return "引擎拒绝合成（返回 " + r + "）";
            long limit = timeLimitMs(text, job.rate, job.timeoutSlack);
            if (!await(latch, limit)) {
                // Stops the engine's unfinished work before the next attempt reuses the same
                // engine.
                try { tts.stop(); } catch (Exception ignored) {}
                return "超时，" + limit / 1000 + " 秒没等到引擎回调";
            }
            if (!ok) return "引擎报告合成失败";
            // Even after a success callback, the chunk fails unless the file passes
            // WavTool.isValid.
            if (!WavTool.isValid(out)) return "引擎没写出完整的 WAV";
            return null;
        }

        private void applyLanguage(String text) {
            Locale want;
            // "en" picks English; "zh" picks the locale from localeTag, falling back to Chinese;
            // any other mode decides per chunk with mostlyCjk.
            if ("en".equals(job.languageMode)) want = Locale.ENGLISH;
            else if ("zh".equals(job.languageMode)) want = TtsCatalog.localeOf(job.localeTag, Locale.CHINESE);
            else want = mostlyCjk(text) ? Locale.CHINESE : Locale.ENGLISH;
            // setLanguage is called only on a change; a row of Chinese chunks in auto mode sets it
            // once.
            if (want.equals(current)) return;
            current = want;
            int r = tts.setLanguage(want);
            // An unsupported language is only logged; synthesis goes on with whatever the engine
            // then uses.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                AppLog.w("ExportService", "引擎不支持语言 " + want + "（" + r + "）");
            }
        }

        /**
         * The listener is removed first, so callbacks after shutdown no longer reach end. Errors
         * are swallowed because the job is over either way.
         */
        void shutdown() {
            try {
                tts.setOnUtteranceProgressListener(null);
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
        }
    }

    /** 中日韩文字比拉丁字母多就算中文。 */
    static boolean mostlyCjk(String text) {
        // Only U+4E00–U+9FFF and ASCII letters are counted. "Hello 世界" gives cjk 2 and latin 5,
        // and 2·5 ≥ 5, so it counts as Chinese. Text with neither kind, including empty text, also
        // counts as Chinese (0 ≥ 0).
        int cjk = 0, latin = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) cjk++;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) latin++;
        }
        // One CJK character stands for about a word, and an English word has about five letters.
        return cjk * 5 >= latin;
    }

    /** 一块最多等多久：按字数估的朗读时长（跟语速走）加保底，再乘超时余量。 */
    static long timeLimitMs(String text, float rate, int slack) {
        // A throwaway Chapter is built only to reuse its estimateSeconds. Rate is floored at 0.1
        // and slack at 1. For example, an estimate of 10 s at rate 2.0 with slack 3 gives (3000 +
        // 5000) × 3 = 24000 ms.
        long speakMs = new Chapter(0, "", "", text).estimateSeconds() * 1000L;
        return (long) ((CHUNK_FLOOR_MS + speakMs / Math.max(0.1f, rate)) * Math.max(1, slack));
    }

    // ==================== 通知 ====================

    private NotificationManager notifications() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * The channel-less constructor is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private Notification.Builder builder(String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        Intent open = new Intent(this, ExportActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ExportState.bookId.length() > 0) open.putExtra("bookId", ExportState.bookId);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and the latest bookId extra replaces the earlier one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        return b.setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi);
    }

    private Notification progressNotification() {
        // Before the first job's reset, the book title is empty and the channel name stands in.
        String title = ExportState.bookTitle.length() == 0 ? getString(R.string.notif_channel) : "《" + ExportState.bookTitle + "》";
        String text = ExportState.done + "/" + ExportState.total + " 章 · " + ExportState.percent() + "%"
                + (ExportState.currentChapter.length() > 0 ? " · " + ExportState.currentChapter : "");
        return builder(CHANNEL_RUN).setContentTitle(title).setContentText(text)
                .setProgress(100, ExportState.percent(), false).setOngoing(true).build();
    }

    /**
     * From API 29, the foreground start passes the data-sync service type.
     */
    private void goForeground() {
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_RUN, progressNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_RUN, progressNotification());
        }
    }

    /**
     * The same id replaces the foreground notification in place.
     */
    private void notifyProgress() {
        NotificationManager nm = notifications();
        if (nm != null) nm.notify(NOTIF_RUN, progressNotification());
    }

    private void notifyDone(String summary) {
        NotificationManager nm = notifications();
        if (nm == null) return;
        // Auto-cancel removes the summary when tapped, and the content intent opens the export
        // screen.
        nm.notify(NOTIF_DONE, builder(CHANNEL_DONE).setContentTitle(getString(R.string.notif_channel_done))
                .setContentText(summary).setStyle(new Notification.BigTextStyle().bigText(summary))
                .setAutoCancel(true).build());
    }
}
