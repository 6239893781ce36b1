/*
 * Checks that stopping a TtsPreview before its engine has started up reports only the stopped
 * state. Nothing from the abandoned round may reach the listener afterwards.
 */
package com.obtano.tts;

import static org.junit.Assert.assertEquals;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class TtsPreviewTest extends HostedCase {

    @Test
    public void aStopBeforeInitDropsTheOldRoundsCallbacks() {
        final List<String> seen = new ArrayList<String>();
        TtsPreview preview = new TtsPreview(app, new TtsPreview.Listener() {
            @Override public void onStateChanged(boolean playing, String message) { seen.add(message); }
        });
        // Stopping right after start means the engine has not finished starting, so its init and
        // speech callbacks would arrive later if they were not dropped.
        preview.start("", "", Locale.CHINESE, 1.0f, 1.0f);
        preview.stop();
        // Pumps for a full real second so that any late callback from the first round would have
        // had time to arrive.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) Host.pump();
        // Neither the queued loading state nor the old engine's init and speech reach the listener.
        assertEquals(1, seen.size());
        assertEquals(app.getString(R.string.preview_stopped), seen.get(0));
    }
}
