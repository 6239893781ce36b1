/*
 * Opens the synthesis settings sheet from the export page's more menu and changes engine, voice,
 * rate, pitch and language. Each change is checked twice: in the value saved in Settings and in
 * the sheet's own label. The voice list and the preview finish later, so those steps poll with
 * Host.waitUntil. The second test runs on a fixed 360x800 dp screen and also checks the sheet
 * heights and that the preview both finishes and stops on demand.
 */
package com.obtano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;
import com.obtano.host.StandInTtsEngine;
import com.obtano.model.Book;
import com.obtano.util.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/** J6: the synthesis settings sheet: engine, voice, rate, pitch, language and 试听. */
public class SettingsSheetTest extends HostedCase {

    private Dialog openSheet(ExportActivity page) {
        more(page, R.id.row_settings);
        return latestDialog();
    }

    /**
     * Calls the bar's change listener directly with fromUser true, which is what a drag reports;
     * no touch events are simulated.
     */
    private static void drag(Dialog sheet, int barId, int progress) {
        SeekBar bar = (SeekBar) sheet.findViewById(barId);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void engineVoiceRatePitchAndLanguageAreSaved() throws Exception {
        Book book = importBook(txt("设置.txt", twoChapters(), "UTF-8"));
        // The controller is kept so the page can be paused and resumed after the overlay
        // permission is granted.
        ActivityController<ExportActivity> controller = Robolectric.buildActivity(ExportActivity.class,
                new Intent(app, ExportActivity.class).putExtra("bookId", book.id)).setup();
        ExportActivity page = controller.get();
        Dialog sheet = openSheet(page);

        sheet.findViewById(R.id.row_engine).performClick();
        pick(StandInTtsEngine.LABEL);
        assertEquals(StandInTtsEngine.PACKAGE, Settings.enginePkg(app));
        assertEquals(StandInTtsEngine.LABEL, text(sheet, R.id.tv_engine));

        sheet.findViewById(R.id.row_voice).performClick();
        // The voice list arrives later. The newest dialog carrying the voice title marks it ready,
        // and the engine is expected to list four voices.
        Host.waitUntil("the voice list", 20000, new Host.Condition() {
            @Override public boolean met() { return text(latestDialog(), R.id.sheet_title).equals("音色"); }
        });
        assertEquals("共 4 个音色", text(latestDialog(), R.id.sheet_sub));
        pick("zh-CN-wang");
        assertEquals("zh-CN-wang", Settings.voiceName(app));
        assertEquals("zh-CN-wang", text(sheet, R.id.tv_voice));

        // One increment gives 1.1. After the bar is dragged to 25, one more increment reads 3.0,
        // which the label shows as 3.0x.
        sheet.findViewById(R.id.btn_rate_inc).performClick();
        assertEquals(1.1f, Settings.rate(app), 0.001f);
        drag(sheet, R.id.bar_rate, 25);
        sheet.findViewById(R.id.btn_rate_inc).performClick();
        assertEquals(3.0f, Settings.rate(app), 0.001f);
        assertEquals("3.0x", text(sheet, R.id.tv_rate));
        // At bar progress 0 a decrement leaves pitch at 0.5 and the bar at 0, so the low end
        // holds.
        drag(sheet, R.id.bar_pitch, 0);
        sheet.findViewById(R.id.btn_pitch_dec).performClick();
        assertEquals(0.5f, Settings.pitch(app), 0.001f);
        assertEquals(0, ((SeekBar) sheet.findViewById(R.id.bar_pitch)).getProgress());

        // The language chips are exclusive: choosing en clears the auto chip.
        sheet.findViewById(R.id.chip_lang_en).performClick();
        assertEquals("en", Settings.languageMode(app));
        assertTrue(sheet.findViewById(R.id.chip_lang_en).isSelected());
        assertTrue(!sheet.findViewById(R.id.chip_lang_auto).isSelected());

        // 悬浮窗 without the permission sends the user to grant it; back on the page the hint
        // tells it is granted.
        sheet.findViewById(R.id.row_floating).performClick();
        assertEquals(app.getString(R.string.floating_need_permission), text(sheet, R.id.tv_floating_hint));
        // The hint is checked after a pause and resume, the way the page returns from the system
        // permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(app.getString(R.string.floating_granted), text(sheet, R.id.tv_floating_hint));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public void previewPlaysToItsEndAndStopsOnDemand() throws Exception {
        Book book = importBook(txt("试听.txt", twoChapters(), "UTF-8"));
        ExportActivity page = exportPage(book.id);
        // The 更多 card is shorter than 70% of the screen and keeps its own height; the settings card is capped.
        page.findViewById(R.id.btn_more).performClick();
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, latestDialog().getWindow().getAttributes().height);
        latestDialog().dismiss();
        final Dialog sheet = openSheet(page);
        // With these qualifiers the screen is 800 dp at 2x density, which is 1600 px, so the
        // settings sheet is capped at 1600 * 7 / 10 = 1120 px.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels * 7 / 10, sheet.getWindow().getAttributes().height);
        final TextView button = (TextView) sheet.findViewById(R.id.btn_preview);

        // The first preview runs to its end, after which the button shows the start label again.
        button.performClick();
        Host.waitUntil("the end of the preview", 10000, new Host.Condition() {
            @Override public boolean met() { return text(sheet, R.id.tv_preview_status).equals(app.getString(R.string.preview_done)); }
        });
        assertEquals(app.getString(R.string.preview_start), button.getText().toString());

        // Half speed makes the preview last longer, so the button still shows stop when it is
        // pressed.
        Settings.setRate(app, 0.5f);
        button.performClick();
        Host.waitUntil("speaking", 10000, new Host.Condition() {
            @Override public boolean met() { return button.getText().toString().equals(app.getString(R.string.preview_stop)); }
        });
        button.performClick();
        // Pumping lets the stop reach the status line before the line is read.
        Host.pump();
        assertEquals(app.getString(R.string.preview_stopped), text(sheet, R.id.tv_preview_status));
    }
}
