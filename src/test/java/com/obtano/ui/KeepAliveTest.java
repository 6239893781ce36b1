/*
 * Opens the keep-alive guide and checks its four state labels and its summary against the system
 * state. It then grants the battery-optimization exemption and the overlay permission through the
 * shadows, and pauses and resumes the activity so the labels are read again. Each row or button
 * must start its matching system settings action, and back must finish the page.
 */
package com.obtano.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.obtano.HostedCase;
import com.obtano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** J13: the keep-alive guide shows four states and each row opens its settings page. */
public class KeepAliveTest extends HostedCase {

    private static String text(KeepAliveActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void statesFollowTheSystemAndRowsOpenTheirSettings() {
        ActivityController<KeepAliveActivity> c = Robolectric.buildActivity(KeepAliveActivity.class).setup();
        KeepAliveActivity a = c.get();
        assertEquals("未开启", text(a, R.id.tv_battery_state));
        assertEquals("需手动确认", text(a, R.id.tv_autorun_state));
        assertEquals("未开启", text(a, R.id.tv_overlay_state));
        assertEquals("已开启", text(a, R.id.tv_notify_state));
        // The two summary numbers always add up to the four rows. Only notifications start on,
        // giving 1 and 3. Autorun is never counted as on, so once battery and overlay are granted
        // the numbers become 3 and 1.
        assertEquals(app.getString(R.string.ka_summary_fmt, 1, 3), text(a, R.id.ka_summary));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        // The new states are expected after a pause and resume, the point where the page reads
        // them again.
        c.pause().resume();
        assertEquals("已开启", text(a, R.id.tv_battery_state));
        assertEquals("已开启", text(a, R.id.tv_overlay_state));
        assertEquals(app.getString(R.string.ka_summary_fmt, 3, 1), text(a, R.id.ka_summary));

        a.findViewById(R.id.row_battery).performClick();
        // Each click is checked by the action of the next activity the page started.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_autorun_go).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.row_overlay).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_notify_go).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.ka_back).performClick();
        assertEquals(true, a.isFinishing());
    }
}
