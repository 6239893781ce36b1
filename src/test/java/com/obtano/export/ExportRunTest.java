/*
 * Runs the real export path on imported books and checks what it leaves behind. Those results are
 * the chapter WAVs, the meta.json and m3u list files, the outputs tab, the status sheet and the
 * finished notification. Further tests cover playing, sharing and deleting an output, and running
 * queued books one after another with cancel, stop and clear. The last test restores a queue that
 * a killed process left on disk. Tests start runs with exportChecked or with the local start
 * helper and then observe the static ExportState and ExportQueue. The queue tests order jobs by
 * the position of their log entries in AppLog.
 */
package com.obtano.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.player.AudioPlayer;
import com.obtano.ui.ExportActivity;
import com.obtano.ui.MainActivity;
import com.obtano.util.AppLog;
import com.obtano.util.Io;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test imports its own book, so the export directories of different tests do not overlap.
 */
public class ExportRunTest extends HostedCase {

    @Test
    public void startExportWritesOneWavPerChapterMetaAndPlaylistThenSkipsThem() throws Exception {
        Book book = importBook(txt("雨夜.txt", twoChapters(), "UTF-8"));
        ExportActivity page = exportPage(book.id);
        exportChecked(page);
        // Lets posted UI work run so the page reflects the finished export before its views are
        // checked.
        Host.pump();

        File dir = new ExportStore(app, book.id).dir();
        String[] names = dir.list();
        Arrays.sort(names);
        // The directory holds exactly one WAV per chapter plus meta.json and an m3u playlist named
        // after the book title.
        assertEquals(Arrays.asList("0001_第一章 开始.wav", "0002_第二章 结束.wav", "meta.json", "雨夜.m3u"), Arrays.asList(names));
        // A WAV longer than one second shows that real audio was written, not just a header.
        assertTrue(WavTool.probe(new File(dir, "0001_第一章 开始.wav")).millis() > 1000);
        JSONObject meta = new JSONObject(com.obtano.util.Io.readString(new File(dir, "meta.json"), "UTF-8"));
        assertTrue(meta.getJSONArray("chapters").getJSONObject(1).getBoolean("done"));
        assertTrue(com.obtano.util.Io.readString(new File(dir, "雨夜.m3u"), "UTF-8").contains("0002_第二章 结束.wav"));
        assertEquals(2, ExportState.done);
        assertEquals(0, ExportState.skipped);

        // The page switched to its outputs tab, which lists both files.
        final ListView outputs = (ListView) page.findViewById(R.id.list_outputs);
        Host.waitUntil("the outputs tab", 5000, new Host.Condition() {
            @Override public boolean met() { return outputs.getVisibility() == View.VISIBLE; }
        });
        assertEquals(View.VISIBLE, outputs.getVisibility());
        assertEquals(2, outputs.getAdapter().getCount());

        // The status sheet and the finished notification tell the same.
        page.findViewById(R.id.status_bar).performClick();
        assertEquals(app.getString(R.string.st_done), text(latestDialog(), R.id.tv_status));
        assertEquals("2", text(latestDialog(), R.id.stat_done));
        latestDialog().dismiss();
        boolean notified = false;
        for (android.app.Notification n : shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Any notification whose text equals the run summary counts, so other notifications in
            // the manager do not matter.
            notified |= ExportState.summary.equals(n.extras.getString(android.app.Notification.EXTRA_TEXT));
        }
        assertTrue(notified);

        // A second run of the same chapters keeps both files and skips them.
        exportChecked(page);
        assertEquals(2, ExportState.skipped);
        assertTrue(ExportState.summary, ExportState.summary.contains("2 章已有成品"));
    }

    /**
     * Starts an export by pressing start and confirming the sheet, then returns without waiting.
     * Several books can be queued this way before waitForExports.
     */
    private static void start(ExportActivity page) {
        page.findViewById(R.id.btn_start).performClick();
        latestDialog().findViewById(R.id.sheet_ok).performClick();
    }

    /**
     * Returns the position of the first log entry whose message contains the text, or -1 when
     * there is none. Comparing two positions tells which event was logged first.
     */
    private static int logIndex(String text) {
        java.util.List<AppLog.Entry> all = AppLog.snapshot(0, "");
        for (int i = 0; i < all.size(); i++) if (all.get(i).msg.contains(text)) return i;
        return -1;
    }

    @Test
    public void anOutputPlaysInThePlayBarIsSharedAndIsDeleted() throws Exception {
        Book book = importBook(txt("播放.txt", twoChapters(), "UTF-8"));
        final ExportActivity page = exportPage(book.id);
        exportChecked(page);
        final ListView outputs = (ListView) page.findViewById(R.id.list_outputs);
        Host.waitUntil("the outputs tab", 5000, new Host.Condition() {
            @Override public boolean met() { return outputs.getVisibility() == View.VISIBLE; }
        });

        // Clicking the first row plays 0001_第一章 开始, which opens the play bar with the file name,
        // without extension, as its title.
        outputs.performItemClick(null, 0, 0);
        Host.pump();
        assertEquals(View.VISIBLE, page.findViewById(R.id.playback_bar).getVisibility());
        assertEquals("0001_第一章 开始", ((TextView) page.findViewById(R.id.tv_play_title)).getText().toString());
        assertTrue(AudioPlayer.get().isPlaying());
        page.findViewById(R.id.btn_play_toggle).performClick();
        assertFalse(AudioPlayer.get().isPlaying());
        assertEquals("▶", ((TextView) page.findViewById(R.id.btn_play_toggle)).getText().toString());
        SeekBar seek = (SeekBar) page.findViewById(R.id.play_seek);
        // Progress 500 stands for the midpoint, so the subtitle must show half the probed duration
        // against the full length.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        long half = WavTool.probe(new File(AudioPlayer.get().currentPath())).millis() / 2;
        assertEquals(app.getString(R.string.playbar_position, AudioPlayer.clock(half), AudioPlayer.clock(half * 2)),
                ((TextView) page.findViewById(R.id.tv_play_sub)).getText().toString());
        page.findViewById(R.id.btn_play_fold).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_bar_collapsed).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play_bar_expanded).getVisibility());
        // Closing the bar stops the player and empties its current path.
        page.findViewById(R.id.btn_play_close).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.playback_bar).getVisibility());
        assertEquals("", AudioPlayer.get().currentPath());

        // Share: another app gets a content Uri of LogProvider and reads the WAV through it.
        outputs.getOnItemLongClickListener().onItemLongClick(outputs, null, 1, 1);
        pick(app.getString(R.string.output_action_share));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The started activity is a chooser, and the send intent with the stream URI sits inside
        // it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File second = new File(new ExportStore(app, book.id).dir(), "0002_第二章 结束.wav");
        java.io.InputStream in = app.getContentResolver().openInputStream(uri);
        // Reading the URI through the content resolver must yield exactly as many bytes as the
        // file has.
        assertEquals(second.length(), Io.readAll(in).length);
        in.close();

        outputs.getOnItemLongClickListener().onItemLongClick(outputs, null, 1, 1);
        pick(app.getString(R.string.output_action_delete));
        confirm();
        assertFalse(second.exists());
        // The list reloads off the click, so the test waits until it shows the one remaining
        // output.
        Host.waitUntil("the outputs list", 5000, new Host.Condition() {
            @Override public boolean met() { return outputs.getAdapter().getCount() == 1; }
        });
    }

    @Test
    public void queuedBooksRunOneAfterAnotherAndACancelledJobDoesNot() throws Exception {
        Book a = importBook(txt("甲书.txt", twoChapters(), "UTF-8"));
        // The replacements give each book different text, so the three jobs do not produce
        // identical output.
        Book b = importBook(txt("乙书.txt", twoChapters().replace("雨", "雪"), "UTF-8"));
        Book c = importBook(txt("丙书.txt", twoChapters().replace("雨", "风"), "UTF-8"));
        ExportActivity pageA = exportPage(a.id), pageB = exportPage(b.id), pageC = exportPage(c.id);
        start(pageA);
        start(pageB);
        start(pageC);

        // An ExportActivity started without a book shows the export queue, which lists the three
        // jobs.
        ExportActivity queue = Robolectric.buildActivity(ExportActivity.class).setup().get();
        ListView jobs = (ListView) queue.findViewById(R.id.list_queue);
        assertEquals(3, jobs.getAdapter().getCount());
        long first = ExportQueue.snapshot().get(0).jobId, second = ExportQueue.snapshot().get(1).jobId;
        // Cancels the third job while it is still waiting, so book C must end with no WAVs.
        jobs.performItemClick(null, 2, 2);
        pick("取消这个排队任务");
        waitForExports();

        assertEquals(2, new ExportStore(app, a.id).wavFiles().size());
        assertEquals(2, new ExportStore(app, b.id).wavFiles().size());
        assertEquals(0, new ExportStore(app, c.id).wavFiles().size());
        // The first job's end entry must come before the second job's start entry, which shows the
        // jobs run one at a time.
        int firstEnds = logIndex("任务收尾 #" + first + " "), secondStarts = logIndex("开始任务 #" + second + " ");
        assertTrue(firstEnds >= 0 && firstEnds < secondStarts);
    }

    @Test
    public void stopEndsTheRunAfterTheCurrentChunkAndClearDropsThePendingJobs() throws Exception {
        // Three chapters of fifteen repeated sentences each make the run long enough to be stopped
        // before it finishes.
        StringBuilder text = new StringBuilder();
        for (int ch = 1; ch <= 3; ch++) {
            text.append("第").append(ch).append("章 长\n");
            for (int i = 0; i < 15; i++) text.append("风吹过山岗，雨落进河里。");
            text.append("\n");
        }
        Book longBook = importBook(txt("长书.txt", text.toString(), "UTF-8"));
        Book next = importBook(txt("下一本.txt", twoChapters(), "UTF-8"));
        // Allowing overlays lets the run show its floating progress window, which the test looks
        // for below.
        ShadowSettings.setCanDrawOverlays(true);
        final ExportActivity page = exportPage(longBook.id);
        ExportActivity nextPage = exportPage(next.id);
        start(page);
        start(nextPage);
        // Waits until the first chapter is completed on the page while the run is still going, so
        // the stop lands mid-run.
        Host.waitUntil("the first chapter on the page", 30000, new Host.Condition() {
            @Override public boolean met() { return ExportState.running && chapters(page).isCompleted(0); }
        });
        // The rescan after a finished chapter leaves the outputs list hidden on the chapter tab.
        assertEquals(View.GONE, page.findViewById(R.id.list_outputs).getVisibility());
        // The floating window shows the run's progress.
        boolean floating = false;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            floating |= v.findViewById(R.id.fw_progress) != null;
        }
        assertTrue(floating);
        // 更多 → 队列 on the waiting book's page follows the run, and its stop.
        more(nextPage, R.id.row_queue);
        final TextView queueView = (TextView) nextPage.findViewById(R.id.tv_center_status);
        assertTrue(queueView.getText().toString().startsWith("正在导出《长书》"));
        // Stop ends the current run only; the second book's job stays pending, as the checks below
        // show.
        page.findViewById(R.id.btn_stop).performClick();
        // The open queue view takes the finished marker when it shows the summary.
        Host.waitUntil("the stop", 30000, new Host.Condition() {
            @Override public boolean met() { return !ExportState.running && ExportQueue.running() == null; }
        });
        Host.waitUntil("the queue view after the stop", 5000, new Host.Condition() {
            @Override public boolean met() { return app.getString(R.string.st_stopped).equals(queueView.getText().toString()); }
        });
        assertTrue(ExportState.stopped);
        assertTrue(ExportState.summary, ExportState.summary.contains("已停止"));
        // Fewer than three chapters done shows the stop cut the run short.
        assertTrue(ExportState.done < 3);
        assertEquals(1, ExportQueue.pendingCount());

        ExportActivity queue = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Clearing on the queue page, once confirmed, drops the pending job, so the second book
        // never gets any WAVs.
        queue.findViewById(R.id.btn_center_clear).performClick();
        confirm();
        assertEquals(0, ExportQueue.pendingCount());
        assertEquals(0, new ExportStore(app, next.id).wavFiles().size());
    }

    @Test
    public void aQueueLeftOnDiskIsRestoredAtStartAndTheShelfTellsOfIt() throws Exception {
        Book book = importBook(txt("中断.txt", twoChapters(), "UTF-8"));
        // What a process killed mid-run leaves behind: the job running, the flag set.
        ExportJob job = new ExportJob(book.id, book.title, new int[]{0, 1}, false).applyDefaults(app);
        ExportQueue.enqueue(job);
        ExportQueue.takeNext();
        ExportQueue.markInterrupted(book.id, book.title, 1, 2);
        // Emptying the in-memory items list through reflection leaves only the copy on disk, so
        // the following onCreate must load the queue from there.
        ReflectionHelpers.<java.util.List<?>>getStaticField(ExportQueue.class, "items").clear();

        // The next start of the process.
        ((Application) app).onCreate();
        assertEquals(1, ExportQueue.pendingCount());
        // Restoring the queue starts the export service with the start action, so the restored job
        // runs without user input.
        Intent restart = shadowOf(app).peekNextStartedService();
        assertEquals("com.obtano.action.EXPORT_START", restart.getAction());
        MainActivity shelf = openShelf();
        assertEquals("上次导出被中断了", text(latestDialog(), R.id.sheet_title));
        assertTrue(text(latestDialog(), R.id.sheet_message).contains("《中断》上次跑到 1/2 章"));

        waitForExports();
        assertEquals(2, new ExportStore(app, book.id).wavFiles().size());
        ((Application) app).onCreate();
        assertFalse(ExportState.wasInterrupted);
    }
}
