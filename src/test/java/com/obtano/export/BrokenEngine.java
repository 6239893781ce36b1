package com.obtano.export;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obtano.host.StandInTtsEngine;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A misbehaving engine for the export's error paths: it fails the first calls, or never answers. */
@Implements(TextToSpeech.class)
public class BrokenEngine extends StandInTtsEngine {
    /** How many synthesizeToFile calls still report onError. */
    static volatile int failuresLeft;
    /** Accept synthesis and never call back. */
    static volatile boolean hang;
    static volatile int calls;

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
