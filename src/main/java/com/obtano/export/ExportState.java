/*
 * Keeps one shared, process-wide record of the export run in progress, held in static volatile
 * fields so that any thread can read it without locks. A run begins with reset, which clears the
 * counters and stamps the start time, and ends with finish, which freezes the elapsed time and the
 * summary. In between, workers update the counters, stage and errors. Readers call percent, etaMs
 * and finishedFor. Each field is visible on its own, but a group of fields is not updated
 * atomically.
 */
package com.obtano.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExportState {
    private ExportState() {
    }

    public static volatile boolean running = false;
    public static volatile boolean finished = false;
    public static volatile boolean stopped = false;
    public static volatile boolean failedRun = false;
    /**
     * Copied from bookId by finish, so finishedFor(id) keeps matching the finished book until the
     * next reset clears it.
     */
    public static volatile String finishedFor = "";

    public static volatile String bookId = "";
    public static volatile String bookTitle = "";
    public static volatile String currentChapter = "";
    public static volatile String currentChapterId = "";
    public static volatile int chunkIndex = 0;
    public static volatile int chunkTotal = 0;
    public static volatile int attempt = 0;
    public static volatile long startedAt = 0;
    public static volatile long elapsedMs = 0;
    public static volatile long producedBytes = 0;
    public static volatile long producedMillis = 0;
    /**
     * Zero when the run was started through the three-argument reset.
     */
    public static volatile long jobId = 0;
    public static volatile String summary = "";

    public static volatile int total = 0;
    public static volatile int done = 0;
    public static volatile int failed = 0;
    public static volatile int skipped = 0;
    /**
     * A snapshot taken at reset time; nothing in this class refreshes it during the run.
     */
    public static volatile int queuePending = 0;
    public static volatile String lastError = "";
    public static volatile String stage = "";
    /**
     * Neither reset nor finish touches the interrupted fields or the labels below, so they carry
     * over from one run to the next.
     */
    public static volatile boolean wasInterrupted = false;
    public static volatile String interruptedTitle = "";
    public static volatile String interruptedBook = "";
    public static volatile int interruptedDone = 0;
    public static volatile int interruptedTotal = 0;
    public static volatile long interruptedAt = 0;
    public static volatile boolean interruptedNeedsManualStart = false;
    public static volatile String voiceLabel = "";
    public static volatile String engineLabel = "";
    public static volatile String outputDir = "";

    /**
     * Capped at 100 entries by addError. The synchronized wrapper lets worker threads append while
     * readers copy.
     */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    public static void reset(String id, String title, int total) {
        reset(id, title, total, 0);
    }

    /**
     * Must run before progress updates, because finish and etaMs both measure time from the
     * startedAt stamped here.
     */
    public static void reset(String id, String title, int total, long jobIdValue) {
        running = true;
        finished = false;
        stopped = false;
        failedRun = false;
        stage = "准备中";
        finishedFor = "";
        jobId = jobIdValue;
        bookId = id == null ? "" : id;
        bookTitle = title == null ? "" : title;
        ExportState.total = total;
        done = 0;
        failed = 0;
        skipped = 0;
        currentChapter = "";
        currentChapterId = "";
        chunkIndex = 0;
        chunkTotal = 0;
        attempt = 0;
        startedAt = System.currentTimeMillis();
        elapsedMs = 0;
        producedBytes = 0;
        producedMillis = 0;
        lastError = "";
        summary = "";
        queuePending = ExportQueue.pendingCount();
        errors.clear();
    }

    public static void addError(String message) {
        // Null or empty messages are dropped and do not overwrite lastError.
        if (message == null || message.length() == 0) return;
        lastError = message;
        // Once 100 entries exist, lastError still changes but the list keeps only the first 100
        // messages.
        if (errors.size() < 100) errors.add(message);
    }

    public static List<String> recentErrors(int max) {
        // Copying through the ArrayList constructor takes a snapshot under the list's lock, so the
        // loop below cannot race with addError.
        List<String> copy = new ArrayList<String>(errors);
        List<String> out = new ArrayList<String>();
        // Walks the list backwards, so the result is newest first. A max of zero or less returns
        // an empty list.
        for (int i = copy.size() - 1; i >= 0 && out.size() < max; i--) out.add(copy.get(i));
        return out;
    }

    public static void finish(String message) {
        finish(message, false);
    }

    public static void finish(String message, boolean error) {
        running = false;
        finished = true;
        failedRun = error;
        finishedFor = bookId;
        elapsedMs = System.currentTimeMillis() - startedAt;
        summary = message == null ? "" : message;
        currentChapter = "";
        currentChapterId = "";
        attempt = 0;
        // On error the stage is left as it was, so it still shows the step where the run stopped.
        if (!error) stage = "已完成";
    }

    public static void setStage(String value) {
        if (value != null) stage = value;
    }

    public static boolean finishedFor(String id) {
        return finished && finishedFor != null && finishedFor.equals(id);
    }

    public static int percent() {
        if (total <= 0) return 0;
        // The 100L widens the product before dividing. For example, done 3, failed 1 and total 8
        // give 400 / 8 = 50. The clamp caps the value at 100 if the counts overrun total.
        return Math.max(0, Math.min(100, (int) ((done + failed) * 100L / total)));
    }

    public static long etaMs() {
        int handled = done + failed;
        if (handled <= 0 || total <= handled) return 0;
        long elapsed = System.currentTimeMillis() - startedAt;
        // Uses the average time per handled chapter, truncated to whole milliseconds. For example,
        // 10000 ms over 4 handled chapters is 2500 ms each, and with total 10 the estimate is 2500
        // × 6 = 15000 ms.
        return (elapsed / handled) * (total - handled);
    }
}
