/*
 * Checks TtsSpeaker reading a chapter of split sentences aloud. The callback records every event
 * as a string in events, and waitFor polls that list. One test pauses after a chosen sentence,
 * resumes, then switches engines mid-chapter and resumes again. The other uses BrokenEngine to
 * stall one sentence and expects the watchdog to skip it and finish the rest. The speaker must be
 * initialised and report ready before speakChapter is called.
 */
package com.obtano.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtano.HostedCase;
import com.obtano.export.BrokenEngine;
import com.obtano.host.Host;
import com.obtano.host.StandInTtsEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J16: continuous read-aloud over SentenceSplitter sentences, with pause, resume and an engine switch. */
public class TtsSpeakerTest extends HostedCase {

    /**
     * Events arrive in the order the speaker reports them; tests clear the list between stages so
     * each stage's check sees only its own events.
     */
    private final List<String> events = new ArrayList<String>();
    private TtsSpeaker speaker;
    /**
     * The sentence index after which the callback pauses; -1 means never.
     */
    private int pauseAfter = -1;

    private final TtsSpeaker.Callback callback = new TtsSpeaker.Callback() {
        @Override public void onSentenceStart(int i) { events.add("start " + i); }
        @Override public void onSentenceEnd(int i) {
            events.add("end " + i);
            // Reset to -1 before pausing, so the pause happens once and the resumed read runs to
            // the end.
            if (i == pauseAfter) {
                pauseAfter = -1;
                speaker.pause();
                events.add("paused");
            }
        }
        @Override public void onFinished() { events.add("finished"); }
        @Override public void onError(String message) { events.add("error " + message); }
        @Override public void onEngineReady(boolean ok, String message) { events.add("ready " + ok); }
    };

    /**
     * Polls for up to ten seconds until the exact event string has been recorded.
     */
    private void waitFor(final String event) {
        Host.waitUntil(event, 10000, new Host.Condition() {
            @Override public boolean met() { return events.contains(event); }
        });
    }

    @Test
    public void speaksEverySentenceInOrderAndResumesWhereItPaused() {
        List<Sentence> sentences = SentenceSplitter.split("天黑了。他点起灯！屋里很静？窗外有风。远处有狗叫。他睡着了。");
        assertEquals(6, sentences.size());
        speaker = new TtsSpeaker(app);
        speaker.init(callback, "");
        waitFor("ready true");

        pauseAfter = 1;
        speaker.speakChapter(sentences, 0, Locale.CHINESE);
        waitFor("paused");
        // The play index stays on the sentence that just ended, so resume reads sentence 1 again.
        // That is why the expected events begin with start 1.
        assertEquals(1, speaker.getPlayIndex());
        events.clear();
        speaker.resume();
        waitFor("finished");
        List<String> expected = new ArrayList<String>();
        for (int i = 1; i < 6; i++) {
            expected.add("start " + i);
            expected.add("end " + i);
        }
        expected.add("finished");
        assertEquals(expected, events);

        // Switching engines mid-chapter keeps the sentences and the place.
        events.clear();
        // Switching right after speakChapter from sentence 3 must leave a pending resume, and
        // resuming on the new engine finishes with sentence 5.
        speaker.speakChapter(sentences, 3, Locale.CHINESE);
        assertTrue(speaker.switchEngine(StandInTtsEngine.PACKAGE, callback));
        waitFor("ready true");
        assertTrue(speaker.consumePendingResume());
        speaker.resume();
        waitFor("finished");
        assertEquals("end 5", events.get(events.size() - 2));
        speaker.shutdown();
    }

    @Test
    @Config(shadows = BrokenEngine.class)
    public void aStuckSentenceIsSkippedAndTheRestIsSpoken() {
        List<Sentence> sentences = SentenceSplitter.split("卡住了。他点起灯！屋里很静？窗外有风。");
        // Makes the shadow engine stall on that one sentence text, so the sentences after it are
        // never reached on the first try.
        BrokenEngine.stallOn = "卡住了。";
        try {
            speaker = new TtsSpeaker(app);
            speaker.init(callback, "");
            waitFor("ready true");
            speaker.speakChapter(sentences, 0, Locale.CHINESE);
            waitFor("start 0");
            // The watchdog gives up on the first sentence; the three flushed behind it are sent again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            waitFor("finished");
        } finally {
            BrokenEngine.stallOn = null;
        }
        // Ending sentences 1 and 3 shows the sentences flushed behind the stuck one were sent
        // again and spoken.
        assertTrue(events.toString(), events.contains("end 1") && events.contains("end 3"));
        speaker.shutdown();
    }
}
