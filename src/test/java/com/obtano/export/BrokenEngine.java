package com.obtano.export;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obtano.host.StandInTtsEngine;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A misbehaving engine for the error paths: it fails the first calls, never answers, lacks Chinese or sticks on a sentence. */
@Implements(TextToSpeech.class)
public class BrokenEngine extends StandInTtsEngine {
    /** How many synthesizeToFile calls still report onError. */
    static volatile int failuresLeft;
    /** Accept synthesis and never call back. */
    static volatile boolean hang;
    static volatile int calls;
    /** setLanguage answers LANG_NOT_SUPPORTED for Chinese. */
    static volatile boolean noChinese;
    /** speak starts this sentence and never ends it; what is queued behind it waits for stop. */
    public static volatile String stallOn;
    private volatile boolean stalled;

    @Implementation
    @Override
    protected int setLanguage(Locale loc) {
        if (noChinese && "zh".equals(loc.getLanguage())) return TextToSpeech.LANG_NOT_SUPPORTED;
        return super.setLanguage(loc);
    }

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        if (stalled) return TextToSpeech.SUCCESS;
        if (text.toString().equals(stallOn)) {
            stalled = true;
            getUtteranceProgressListener().onStart(utteranceId);
            return TextToSpeech.SUCCESS;
        }
        return super.speak(text, queueMode, params, utteranceId);
    }

    @Implementation
    @Override
    protected int stop() {
        stalled = false;
        return super.stop();
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        calls++;
        if (hang) return TextToSpeech.SUCCESS;
        if (failuresLeft > 0) {
            failuresLeft--;
            UtteranceProgressListener l = getUtteranceProgressListener();
            if (l != null) l.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
            return TextToSpeech.SUCCESS;
        }
        return super.synthesizeToFile(text, params, file, utteranceId);
    }
}
