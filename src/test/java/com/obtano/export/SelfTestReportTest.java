/*
 * Runs the export self-test from the export page's more menu and from ExportSelfTest.run directly,
 * then checks the report text it produces. The first test requires a success line for each stage,
 * a filled ratio column and a speech-rate probe where 0.6x takes longer than 2.0x. The second uses
 * BrokenEngine without Chinese support and expects the report to flag the problem. The report
 * arrives asynchronously, so each test polls until a dialog or the callback delivers it.
 */
package com.obtano.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.ui.ExportActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: 更多 → 导出自检 reports every stage and the rate probe. */
public class SelfTestReportTest extends HostedCase {

    /**
     * Turns a duration such as "1 分 5 秒" into seconds, here 60 + 5 = 65; a bare "5 秒" gives 5. Any
     * other shape fails the test.
     */
    private static long seconds(String humanDuration) {
        Matcher m = Pattern.compile("(?:(\\d+) 分 )?(\\d+) 秒").matcher(humanDuration);
        assertTrue(humanDuration, m.matches());
        return (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 60) + Long.parseLong(m.group(2));
    }

    @Test
    public void everyStagePassesAndTheSlowRateSpeaksLonger() throws Exception {
        Book book = importBook(txt("自检.txt", twoChapters(), "UTF-8"));
        ExportActivity page = exportPage(book.id);
        more(page, R.id.row_selftest);
        Host.waitUntil("the report", 60000, new Host.Condition() {
            @Override public boolean met() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        });
        String report = reportText();
        for (String stage : new String[]{"（系统默认）", "成功，耗时", "setLanguage(中文) = 可用", "synthesizeToFile 返回：SUCCESS",
                "完成回调：收到 onDone", "WAV 头：合法", "发布到公共目录：成功", "正常：TTS 能合成、文件能落盘"}) {
            assertTrue(stage + "\n" + report, report.contains(stage));
        }
        // Every probe row has its ratio to the 1.0 row, which reads 1.00x in both tables.
        assertFalse(report, report.contains("| —"));
        assertTrue(report, report.contains("| 1.00x"));
        // The lazy groups capture the two durations up to the commas that follow them.
        Matcher rate = Pattern.compile("语速：0\\.6x 念了 (.+?)，2\\.0x 念了 (.+?)，").matcher(report);
        assertTrue(report, rate.find());
        // Comparing whole seconds shows the slower rate takes longer to read the same text.
        assertTrue(report, seconds(rate.group(1)) > seconds(rate.group(2)));
    }

    @Test
    @Config(shadows = BrokenEngine.class)
    public void anEngineWithoutChineseIsAProblem() {
        // A one-slot array lets the anonymous callback hand its result back to the test method.
        final String[] report = new String[1];
        BrokenEngine.noChinese = true;
        try {
            ExportSelfTest.run(app, new ExportSelfTest.Callback() {
                @Override public void onDone(String result) { report[0] = result; }
            });
            Host.waitUntil("the report", 60000, new Host.Condition() {
                @Override public boolean met() { return report[0] != null; }
            });
        } finally {
            // Reset in finally, because the static flag would otherwise leak into later tests that
            // use BrokenEngine.
            BrokenEngine.noChinese = false;
        }
        assertTrue(report[0], report[0].contains("引擎不支持中文"));
        assertTrue(report[0], report[0].contains("有问题"));
    }
}
