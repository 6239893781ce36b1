/*
 * Speaks a fixed sample sentence through a fresh TextToSpeech set up from the chosen engine,
 * voice, language, rate and pitch, and reports each state change to a Listener on the main thread.
 * start() bumps the generation counter, shuts down the last engine, arms a watchdog and builds the
 * new engine. Its init callback applies the parameters and calls speak(), which re-arms the
 * watchdog for speaking. Completion, errors, the watchdog and stop() all end in finish() or
 * postFail(), which clear pending main-thread work and shut the engine down. Every queued step
 * carries the generation it was made under and is dropped once gen has moved on.
 */
package com.obtano.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.obtano.R;
import com.obtano.util.AppLog;
import com.obtano.util.Settings;

import java.util.Locale;
import java.util.Set;

/**
 * 设置页试听：用当前保存的设置（引擎/音色/语言/语速/音调/语言模式）朗读样例句。
 * utteranceId 为 "preview"，带超时看门狗；状态回调一律 post 到主线程。
 * 所有延迟任务/回调都带代次号 gen；stop()/重开自增 gen，
 * 过期 runnable/回调在入口比对即丢弃，防止旧 TextToSpeech 的异步回调改新一轮 UI。
 */
public final class TtsPreview {

    /** 试听样例句。 */
    public static final String SAMPLE = "这是听书导出的试听样音，第 3 章。你现在听到的语速和语调，就是导出成音频后的效果。";

    /**
     * Only utterances with this id end a round in the progress listener.
     */
    private static final String UID = "preview";
    /** init 最长 15s；speak 之后最长 30s。 */
    private static final long INIT_TIMEOUT_MS = 15_000L;
    /**
     * Counted from a successful speak() call, replacing the init deadline.
     */
    private static final long SPEAK_TIMEOUT_MS = 30_000L;

    /** 状态回调：message 始终非空（便于 UI 显示）；playing 指示当前是否在朗读（供 UI 切按钮文案）。 */
    public interface Listener {
        void onStateChanged(boolean playing, String message);
    }

    private final Context app;            // applicationContext
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;

    /**
     * Null between rounds; each start() builds a new instance.
     */
    private TextToSpeech tts;
    /**
     * Volatile because engine callbacks that read it may run off the main thread.
     */
    private volatile boolean playing;
    /**
     * Set once the engine accepted the sample; the watchdog reads it to tell a speak timeout from
     * a dead engine.
     */
    private volatile boolean spoken;
    private volatile int gen;             // 代次号；++ 后旧 runnable/回调比对即失效
    /**
     * Reset by each start(); only changes which message a normal finish shows.
     */
    private boolean voiceMissing;         // 所选音色不在引擎列表时置 true（仍用引擎默认音色播）

    public TtsPreview(Context appCtx, Listener listener) {
        this.app = appCtx.getApplicationContext();
        this.listener = listener;
    }

    /** 是否正在试听（供 UI 切按钮文案）。 */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * 启动试听（按 engine 建独立实例，init 回调里下发 rate/pitch/language/voice；
     * voice 按名下发，列表里没有则用引擎默认音色，结束时提示音色未匹配）。
     * UI 线程调用；内部自增 gen，旧实例/旧回调失效。
     */
    public void start(final String enginePkg, final String voiceName, final Locale locale,
                      final float rate, final float pitch) {
        // myGen pins this round; any callback from an earlier round fails its gen check.
        gen++;
        final int myGen = gen;
        playing = false;
        spoken = false;
        voiceMissing = false;
        // The old engine is shut down before a new one is built; its progress listener is detached
        // first, so it stops reporting.
        shutdownTts(); // 停上一轮（不再接收其异步回调）
        // The loading state is posted with playing true, so dispatch marks the preview as playing
        // while the engine starts.
        post(myGen, getMessage(R.string.preview_loading), true);
        TextToSpeech.OnInitListener init = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (myGen != gen) return;
                // tts can be null if the round was torn down before init arrived.
                boolean ok = (status == TextToSpeech.SUCCESS) && tts != null;
                if (!ok) { postFail(myGen, app.getString(R.string.preview_engine_dead)); return; }
                try {
                    tts.setOnUtteranceProgressListener(progressListener);
                    tts.setSpeechRate(rate);
                    tts.setPitch(pitch);
                    if (locale != null) {
                        int langResult = tts.setLanguage(locale);
                        // An unsupported language is only logged; speaking still goes ahead with
                        // whatever the engine uses.
                        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            AppLog.w("TtsPreview", "语言不可用，code=" + langResult);
                        }
                    }
                    applyVoice(voiceName);
                } catch (Exception e) {
                    AppLog.w("TtsPreview", "参数下发失败：" + e.getMessage());
                }
                speak(myGen);
            }
        };
        // Armed before the engine is built, so an engine that never calls onInit ends the round
        // after 15 s.
        armWatchdog(myGen, INIT_TIMEOUT_MS);
        try {
            tts = (enginePkg == null || enginePkg.length() <= 0)
                    ? new TextToSpeech(app, init)
                    : new TextToSpeech(app, init, enginePkg);
        } catch (Exception e) {
            AppLog.e("TtsPreview", "创建 TextToSpeech 失败", e);
            // Construction failure ends the round with the engine-dead message.
            postFail(myGen, app.getString(R.string.preview_engine_dead));
        }
    }

    /** 按音色名下发；列表里没有则记 voiceMissing（仍用引擎默认音色）。 */
    private void applyVoice(String voiceName) {
        // An empty name keeps the engine's default voice and does not count as missing.
        if (voiceName == null || voiceName.length() == 0) return;
        if (tts == null) return;
        try {
            Set<Voice> voices = tts.getVoices();
            boolean found = false;
            if (voices != null) {
                for (Voice v : voices) {
                    if (v != null && voiceName.equals(v.getName())) {
                        tts.setVoice(v);
                        found = true;
                        break;
                    }
                }
            }
            // A name the engine does not list still plays with its default voice; voiceMissing
            // only changes the final message.
            if (!found) voiceMissing = true;
        } catch (Exception e) {
            voiceMissing = true;
        }
    }

    private void speak(int myGen) {
        // Skips speaking if a newer round started or the engine was already shut down.
        if (myGen != gen || tts == null) return;
        Bundle params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UID);
        int r;
        try {
            // QUEUE_FLUSH drops anything the engine still had queued before the sample.
            r = tts.speak(SAMPLE, TextToSpeech.QUEUE_FLUSH, params, UID);
        } catch (Exception e) {
            postFail(myGen, app.getString(R.string.preview_engine_dead));
            return;
        }
        if (r != TextToSpeech.SUCCESS) { postFail(myGen, app.getString(R.string.preview_engine_dead)); return; }
        playing = true;
        spoken = true;
        // Reposting the same watchdog runnable replaces the 15 s init deadline with the 30 s
        // speaking one.
        armWatchdog(myGen, SPEAK_TIMEOUT_MS);
        post(myGen, getMessage(R.string.preview_playing), true);
    }

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) { }

        @Override
        public void onDone(String utteranceId) {
            // Passes the current gen, so the round ends here as long as this listener is attached
            // to the live engine; shutdownTts() detaches it.
            if (UID.equals(utteranceId)) endOnMain(gen, false);
        }

        @Override
        public void onError(String utteranceId) {
            if (UID.equals(utteranceId)) endOnMain(gen, true);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            // Both onError overloads end the round as an engine failure.
            if (UID.equals(utteranceId)) endOnMain(gen, true);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) { }
    };

    /** 立刻停：++ 代次使所有排队/在执行的旧回调失效，shutdown 引擎。 */
    public void stop() {
        // gen is raised first, so queued work from the old round is dropped, while finish() with
        // the new gen passes its check and posts the stopped message.
        gen++;
        finish(gen, true);
    }

    /** 释放引擎，杀掉所有延迟任务。 */
    public void release() {
        // Unlike stop(), no message is sent to the listener; pending main-thread work is removed
        // and the engine shut down.
        gen++;
        playing = false;
        main.removeCallbacksAndMessages(null);
        shutdownTts();
    }

    /** 正常结束/手动停：清延迟任务、关引擎、回调状态（主线程）。 */
    private void finish(int myGen, boolean manualStop) {
        if (myGen != gen) return; // 过期回调丢弃
        // Removing every callback also drops queued status posts and the watchdog; the final
        // message is posted only after that.
        main.removeCallbacksAndMessages(null);
        playing = false;
        shutdownTts();
        String msg;
        if (manualStop) msg = app.getString(R.string.preview_stopped);
        else if (voiceMissing) msg = app.getString(R.string.preview_voice_missing);
        else msg = app.getString(R.string.preview_done);
        post(myGen, msg, false);
    }

    /**
     * Engine callbacks come on the engine's binder thread; the round ends on the main thread, where
     * a restart or stop since then has moved gen on and the stale end is dropped.
     */
    private void endOnMain(final int myGen, final boolean failed) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failed) fail(myGen);
                else finish(myGen, false);
            }
        });
    }

    /** 错误路径：按引擎失效处理。 */
    private void fail(int myGen) { postFail(myGen, app.getString(R.string.preview_engine_dead)); }

    /**
     * Same teardown as finish(), but with the caller's message.
     */
    private void postFail(int myGen, String message) {
        if (myGen != gen) return; // 过期回调丢弃
        main.removeCallbacksAndMessages(null);
        playing = false;
        shutdownTts();
        post(myGen, message, false);
    }

    /** 看门狗：超时后按朗读超时或引擎失效结束本轮（在主线程执行）。 */
    private void armWatchdog(final int myGen, final long timeoutMs) {
        if (myGen != gen) return;
        // One shared watchdog runnable, so arming again always replaces the earlier deadline.
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, timeoutMs);
    }

    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            // Reads the gen current at fire time; spoken picks the speak-timeout message over the
            // engine-dead one, since the loading state already shows as playing.
            if (spoken) postFail(gen, app.getString(R.string.preview_speak_timeout));
            else postFail(gen, app.getString(R.string.preview_engine_dead));
        }
    };

    private void post(final int myGen, final String msg, final boolean isPlaying) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // A post queued before gen changed is discarded here on the main thread.
                if (myGen != gen) return; // 主线程上再比对一次（入队后已是新代次则在此丢弃）
                dispatch(myGen, isPlaying, msg);
            }
        });
    }

    private void dispatch(int myGen, boolean isPlaying, String msg) {
        if (myGen != gen || listener == null) return;
        // Each delivered state also overwrites playing, keeping isPlaying() in step with what the
        // UI last saw.
        playing = isPlaying;
        listener.onStateChanged(isPlaying, msg);
    }

    /** 取字符串（所有 UI 文案走 strings）。 */
    private String getMessage(int resId) {
        return app.getString(resId);
    }

    private void shutdownTts() {
        if (tts == null) return;
        try {
            // The listener is detached before stop(), so the stopped utterance cannot report back
            // into this object; errors are ignored and tts is always cleared.
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
        } catch (Exception ignore) { }
        tts = null;
    }

    /** 便利：用 Settings 当前值一键试听。 */
    public void startFromSettings(Context ctx) {
        String enginePkg = Settings.enginePkg(ctx);
        String voiceName = Settings.voiceName(ctx);
        Locale locale = previewLocale(ctx);
        float rate = Settings.rate(ctx);
        float pitch = Settings.pitch(ctx);
        start(enginePkg, voiceName, locale, rate, pitch);
    }

    /**
     * 把当前"语言模式 + 语言标签"映射成 Locale：
     * 英文模式→Locale.ENGLISH；其余按语言标签（空回退中文）。
     */
    public static Locale previewLocale(Context ctx) {
        // English mode always speaks English; otherwise the stored tag is used, falling back to
        // Chinese when it is empty.
        if ("en".equals(Settings.languageMode(ctx))) return Locale.ENGLISH;
        return TtsCatalog.localeOf(Settings.localeTag(ctx), Locale.CHINESE);
    }

    /** 暴露当前样例句。 */
    public String sampleText() { return SAMPLE; }
}
