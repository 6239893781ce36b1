/*
 * Checks the rules an export run follows, with BrokenEngine shadowing the TTS engine so it can
 * fail a set number of times or never answer. The first test covers retries up to the attempt
 * limit, skipping chapters that already have output, the summary text and the failure report
 * behind the page's badge. The second covers the per-chunk timeout and a run with nothing done
 * counting as failed. Both tests read the run's outcome from static ExportState fields and count
 * engine calls through BrokenEngine's static counters.
 */
package com.obtano.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.ui.ExportActivity;
import com.obtano.util.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The rules the export run rests on: retries, the time limit, the failure report, skipping, the summary. */
@Config(shadows = BrokenEngine.class)
public class ExportRulesTest extends HostedCase {

    /**
     * BrokenEngine keeps its switches in static fields, which outlive a single test, so each test
     * starts from an engine that neither fails nor hangs and has a call count of zero.
     */
    @Before
    public void healthyEngine() {
        BrokenEngine.failuresLeft = 0;
        BrokenEngine.hang = false;
        BrokenEngine.calls = 0;
    }

    @Test
    public void aChunkIsTriedAgainUpToMaxAttemptsThenTheChapterFailsWithItsReason() throws Exception {
        Settings.setMaxAttempts(app, 2);
        Book book = importBook(txt("重试.txt", twoChapters(), "UTF-8"));
        // Chapter 1: one failure, then success on the second try. Chapter 2: fails both tries.
        BrokenEngine.failuresLeft = 1;
        ExportActivity page = exportPage(book.id);
        ((ListView) page.findViewById(R.id.list_chapters)).performItemClick(null, 1, 1);
        exportChecked(page);
        assertEquals(1, ExportState.done);
        assertEquals(2, BrokenEngine.calls);

        BrokenEngine.failuresLeft = 2;
        BrokenEngine.calls = 0;
        ((ListView) page.findViewById(R.id.list_chapters)).performItemClick(null, 1, 1);
        exportChecked(page);
        assertEquals(2, BrokenEngine.calls);
        assertEquals(1, ExportState.failed);
        assertEquals(1, ExportState.skipped);
        // One chapter done or skipped keeps the whole run from counting as failed, even though a
        // chapter failed.
        assertFalse(ExportState.failedRun);
        assertTrue(ExportState.summary, ExportState.summary.contains("完成 1/2 章（其中 1 章已有成品，跳过），失败 1 章"));

        // The badge opens the failure report with the chapter and the reason.
        final View badge = page.findViewById(R.id.btn_fail_badge);
        Host.waitUntil("the page's failure badge", 5000, new Host.Condition() {
            @Override public boolean met() { return badge.getVisibility() == View.VISIBLE; }
        });
        badge.performClick();
        String report = reportText();
        assertTrue(report, report.contains("第 2 章《第二章 结束》：第 1/1 块试了 2 次都没成：引擎报告合成失败"));
        // A chapter that failed leaves no WAV behind, so a later run will try it again.
        assertFalse(new File(new ExportStore(app, book.id).dir(), "0002_第二章 结束.wav").exists());
    }

    @Test
    public void aChunkWithNoAnswerTimesOutAndAJobWithNothingDoneIsAnError() throws Exception {
        Settings.setMaxAttempts(app, 1);
        Settings.setTimeoutSlack(app, 1);
        BrokenEngine.hang = true;
        Book book = importBook(txt("超时.txt", "第一章 短\n一句。\n", "UTF-8"));
        long t0 = System.currentTimeMillis();
        exportChecked(exportPage(book.id));
        long took = System.currentTimeMillis() - t0;
        // With one attempt and a slack of 1, the reported wait is 3 seconds, and the elapsed time
        // must be at least that long.
        assertTrue("waited " + took, took >= 3000);
        assertTrue(ExportState.failedRun);
        // The failed run names the step it failed in; the list files are still written.
        assertEquals("合成中", ExportState.stage);
        assertTrue(new File(new ExportStore(app, book.id).dir(), "meta.json").isFile());
        assertTrue(ExportState.errors.get(0), ExportState.errors.get(0).contains("超时，3 秒没等到引擎回调"));
    }
}
