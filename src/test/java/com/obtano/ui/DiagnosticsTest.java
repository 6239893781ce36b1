/*
 * Drives DiagnosticsActivity over entries written to AppLog. The first test covers the level
 * chips, debounced search, single-row and whole-log copy, markdown export, clearing, and trimming
 * a large log to the clipboard limit. The second sets the advanced rows and checks that Settings,
 * AppLog and a fresh ExportJob's defaults pick them up. Both go through real clicks and pick
 * dialogs, and the first waits for background copy and export work to finish.
 */
package com.obtano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.export.ExportJob;
import com.obtano.host.Host;
import com.obtano.util.AppLog;
import com.obtano.util.Settings;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J14: the diagnostics page: filters, copy, export, clear and the advanced settings the export uses. */
public class DiagnosticsTest extends HostedCase {

    /**
     * The list adds footer views, which are subtracted so only log rows are counted.
     */
    private static int rows(DiagnosticsActivity a) {
        ListView list = (ListView) a.findViewById(R.id.list_log);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Pumps the main looper for a real-time span so that delayed work, such as the search filter,
     * runs before the count is checked.
     */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) Host.pump();
    }

    @Test
    public void levelChipsSearchCopyExportAndClear() throws Exception {
        // Clearing first makes the error chip match exactly the one error logged below.
        AppLog.clear();
        AppLog.e("Probe", "磁盘满了");
        AppLog.w("Probe", "有点慢");
        final DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        a.findViewById(R.id.chip_error).performClick();
        assertEquals(1, rows(a));
        a.findViewById(R.id.chip_warn).performClick();
        // The warn chip shows warnings and everything above them, and choosing it also saves warn
        // as the stored log level.
        assertEquals(AppLog.snapshot(AppLog.WARN, "").size(), rows(a));
        assertEquals(AppLog.WARN, Settings.logLevel(app));
        ((EditText) a.findViewById(R.id.et_search)).setText("有点慢");
        settle(300);
        assertEquals(1, rows(a));

        ((ListView) a.findViewById(R.id.list_log)).performItemClick(null, 0, 0);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("W/Probe 有点慢"));
        a.findViewById(R.id.btn_copy_all).performClick();
        Host.waitUntil("the copy", 5000, new Host.Condition() {
            @Override public boolean met() {
                ClipboardManager c = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                return c.getPrimaryClip().getItemAt(0).getText().toString().startsWith("# 听书导出 · 诊断日志");
            }
        });

        a.findViewById(R.id.btn_md).performClick();
        Host.waitUntil("the export", 5000, new Host.Condition() {
            @Override public boolean met() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && "日志已导出".equals(text(d, R.id.sheet_title));
            }
        });
        // The markdown file is written to a diag folder under the app's external documents
        // directory, and exactly one is expected there.
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "diag");
        File[] md = dir.listFiles();
        assertEquals(1, md.length);
        assertTrue(md[0].getName().endsWith(".md"));
        assertTrue(com.obtano.util.Io.readString(md[0], "UTF-8").contains("有点慢"));

        a.findViewById(R.id.btn_clear_log).performClick();
        confirm();
        ((EditText) a.findViewById(R.id.et_search)).setText("");
        settle(300);
        assertEquals(0, rows(a));

        // A log over the clipboard limit loses its oldest entries; the newest one is copied.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < 100; i++) line.append('长');
        // 150 lines of over 100 characters each come to well over 8000 characters, so copy-all has
        // to drop some of the log.
        for (int i = 0; i < 150; i++) AppLog.w("Probe", i + line.toString());
        AppLog.e("Probe", "最新的一条");
        a.findViewById(R.id.btn_copy_all).performClick();
        Host.waitUntil("the trimmed copy", 5000, new Host.Condition() {
            @Override public boolean met() {
                ClipboardManager c = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                return c.getPrimaryClip().getItemAt(0).getText().toString().contains("中间部分已省略");
            }
        });
        String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // The trimmed copy keeps the device header at the top, marks the gap, and still ends up
        // holding the newest entry.
        assertTrue(clip, clip.length() <= 8000 && clip.startsWith("设备：") && clip.contains("最新的一条"));
    }

    @Test
    public void advancedRowsSaveWhatTheNextExportJobTakes() {
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        a.findViewById(R.id.row_chunk).performClick();
        pick("800");
        a.findViewById(R.id.row_slack).performClick();
        pick("5");
        a.findViewById(R.id.row_attempts).performClick();
        pick("3");
        a.findViewById(R.id.row_verbose).performClick();
        pick("开");
        a.findViewById(R.id.row_loglevel).performClick();
        // Setting the log level to error on the advanced row also moves the chip filter to error.
        pick("错误");
        assertTrue(a.findViewById(R.id.chip_error).isSelected());
        assertFalse(a.findViewById(R.id.chip_all).isSelected());

        assertEquals("800 字/块", ((android.widget.TextView) a.findViewById(R.id.tv_chunk_value)).getText().toString());
        assertTrue(AppLog.isVerbose());
        assertEquals(AppLog.ERROR, Settings.logLevel(app));
        // A job built after the rows were set takes its chunk budget, timeout slack and attempt
        // count from those saved settings.
        ExportJob job = new ExportJob("b", "书", new int[]{0}, false).applyDefaults(app);
        assertEquals(800, job.chunkBudget);
        assertEquals(5, job.timeoutSlack);
        assertEquals(3, job.maxAttempts);
        assertTrue(Settings.verboseTts(app));
    }
}
