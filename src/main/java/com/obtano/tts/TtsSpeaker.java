/*
 * Plays a list of Sentence objects through a text-to-speech engine, keeping up to WINDOW of them
 * queued in the engine and topping the queue up each time one ends. Each utterance id has the form
 * s:gen:index. handle() drops ids from an older generation and moves the rest onto the main
 * looper, where playIndex, nextIndex and queued are updated and pump() refills the window. A
 * main-thread watchdog, re-armed on every submit and start, stops the engine and skips ahead when
 * no callback arrives in time. ready becomes true only inside onInit, so speakChapter() and
 * resume() submit nothing before then; switchEngine() rebuilds the engine and keeps the list and
 * position.
 */
package com.obtano.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 封装 Android 系统 TTS（Text-to-Speech）的"边合成边播放"管线。
 *
 * <ul>
 *   <li><b>连续播放</b>：一句播完后立即补交后续句子；</li>
 *   <li><b>暂停/继续能记住位置</b>：暂停时回退到最近的句号，继续从那里开始；</li>
 *   <li><b>看门狗</b>：引擎对某句迟迟不回调时自动跳过该句并报错给上层；
 *       连续多句无响应则停止。</li>
 * </ul>
 *
 * <h3>设计要点</h3>
 * <ol>
 *   <li><b>滑动窗口预排队</b>：一次最多维持 {@link #WINDOW} 句已提交给引擎，
 *       每当一句结束（onDone/onError）就往队列尾部补句。</li>
 *   <li><b>每句唯一 utteranceId + generation 校验</b>：暂停/换章/换引擎时自增
 *       {@code gen}，旧代的所有回调当作陈旧事件直接丢弃。</li>
 *   <li><b>回调契约</b>：{@code onSentenceStart} 用于定位高亮；
 *       {@code onSentenceEnd} 用于保存进度。</li>
 *   <li><b>看门狗</b>：每句提交/启动时按句长设置超时；超时即 {@code stop()} +
 *       错误回调 + 跳到下一句继续。</li>
 *   <li><b>主线程处理</b>：引擎回调转到主线程后再修改播放状态。</li>
 *   <li><b>引擎热替换</b>：{@link #switchEngine} 替换引擎并保留句子列表与位置。</li>
 * </ol>
 */
public class TtsSpeaker {

    /** 合成回调，全部在主线程分发，可直接操作 UI。 */
    public interface Callback {
        /** 一句开始播放，用于高亮定位。 */
        void onSentenceStart(int sentenceIndex);
        /** 一句播放完毕，用于保存当前进度。 */
        void onSentenceEnd(int sentenceIndex);
        /** 当前队列已全部播完。 */
        void onFinished();
        /** 某一句合成失败或看门狗跳过，用于告知用户。 */
        void onError(String message);
        /**
         * 引擎异步初始化完成。
         * @param ok      true=就绪可播
         * @param message 错误信息（ok=false 时给出原因；ok=true 时可为引擎缺数据等说明，可为 null）
         */
        void onEngineReady(boolean ok, String message);
    }

    /** 滑动窗口大小：同时提交给引擎、尚未结束的最多句数。 */
    private static final int WINDOW = 6;

    /** 看门狗最大允许的"连续无响应句子数"，超过则整体停止。 */
    private static final int MAX_STUCK_SKIP = 8;

    /**
     * Application context, so the TextToSpeech instances built in init() are tied to the
     * application rather than to the caller's context.
     */
    private final Context app;
    /**
     * Engine callbacks, the watchdog and ready notifications all go through this main-looper
     * handler, so those paths change the queue counters on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** 异步初始化的 TextToSpeech 实例。 */
    private TextToSpeech tts;
    /** 当前引擎包名（init 时传入）。 */
    private String enginePkg = "";
    /**
     * Every user copies this into a local before calling it, so a later null assignment by
     * shutdown() cannot cause a null call part-way through.
     */
    private Callback callback;

    /** 播放队列：当前要朗读的句子列表。 */
    private List<Sentence> sentences = Collections.emptyList();

    /** 播放代次：每次 speakChapter/pause/resume/stop/switchEngine/shutdown 自增，旧回调一律丢弃。 */
    private volatile int gen = 0;

    private boolean active = false;                     // 是否处于"正在朗读"调度状态
    private volatile boolean ready = false;             // TTS 引擎是否已初始化并可用
    private volatile boolean switching = false;         // 引擎切换进行中，防重入

    /** 已提交给引擎、尚未收到 onDone/onError 的句数；始终 ≤ WINDOW。 */
    private int queued = 0;
    /** 下一个待提交的句号。 */
    private int nextIndex = 0;
    /** 最近一次开始或结束播放的句号；暂停恢复时据此定位（nextIndex 会领先它）。 */
    private int playIndex = -1;
    /** 看门狗连续跳过次数，句子正常播完时清零。 */
    private int stuckSkips = 0;

    private float rate = 1.0f;   // 倍速（1.0=正常），限制在 0.5~3.0
    private float pitch = 1.0f;  // 音调（1.0=正常），限制在 0.5~2.0
    /**
     * Applied in onInit and again whenever speakChapter() receives a language; switchEngine()
     * carries it over to the new engine.
     */
    private Locale locale = Locale.CHINESE;

    // ================= 初始化 / 引擎热替换 =================

    public TtsSpeaker(Context context) {
        this.app = context.getApplicationContext();
    }

    /**
     * 按指定（或默认）引擎初始化 TTS。
     * 回调会在主线程触发，包含：
     * <ul>
     *   <li>初始化成功/失败（ok）</li>
     *   <li>语音数据缺失/不支持时的提示（ok=true 但 message 非空）</li>
     * </ul>
     */
    public void init(final Callback cb, final String enginePackage) {
        // Only the callback and package are stored here; the engine reports later through onInit,
        // so callers must wait for onEngineReady before playing.
        this.callback = cb;
        this.enginePkg = (enginePackage == null) ? "" : enginePackage;

        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // The tts != null check treats an onInit that sees no assigned instance as a
                // failure. On success the listener, rate, pitch and locale are pushed to the new
                // engine, so values set while no engine was ready take effect here.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    tts.setOnUtteranceProgressListener(progressListener);
                    tts.setSpeechRate(rate);
                    tts.setPitch(pitch);
                    final int langCheck = tts.setLanguage(locale);
                    ready = true;
                    // ready is true even when the language is missing or unsupported; the message
                    // from languageMessage() is the only sign of that.
                    postReady(true, languageMessage(langCheck));
                } else {
                    ready = false;
                    postReady(false, "TTS 初始化失败（status=" + status + "），请检查系统里是否装了 TTS 引擎");
                }
            }
        };

        try {
            if (enginePkg.length() > 0) {
                tts = new TextToSpeech(app, listener, enginePkg);
            } else {
                tts = new TextToSpeech(app, listener);
            }
        } catch (Exception e) {
            // If constructing with the named package throws, the default engine is built instead
            // with the same listener.
            ready = false;
            // 指定引擎不可用时回退系统默认引擎
            tts = new TextToSpeech(app, listener);
        }
    }

    /** 把语言设置结果转为可播报的说明；返回 null 表示语言可用。 */
    private String languageMessage(int langResult) {
        // Any other result, such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, falls through to
        // null.
        if (langResult == TextToSpeech.LANG_MISSING_DATA) {
            return "当前引擎缺少 " + locale.getDisplayLanguage(Locale.CHINESE) + " 语音数据";
        }
        if (langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            return "当前引擎不支持 " + locale.getDisplayLanguage(Locale.CHINESE);
        }
        return null;
    }

    private void postReady(final boolean ok, final String message) {
        final Callback cb = callback;
        // 引擎切换流程：新引擎 onInit 后清除切换标记
        synchronized (switchLock) { switching = false; }
        if (cb == null) return;
        main.post(new Runnable() { @Override public void run() { cb.onEngineReady(ok, message); } });
    }

    // ================= UtteranceProgressListener =================

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override public void onStart(String id) { handle(id, 1); }
        @Override public void onDone(String id)  { handle(id, 2); }
        @Override public void onError(String id) { handle(id, 3); }
        // 带错误码的重载同样按失败处理
        @Override public void onError(String id, int code) { handle(id, 3); }
        // Because onStop is ignored, utterances flushed by tts.stop() never decrement queued;
        // every place that calls stop() resets queued to 0 itself.
        @Override public void onStop(String id, boolean interrupted) { /* stop() 触发，忽略 */ }
    };

    /**
     * 统一处理三种回调（type: 1=start / 2=done / 3=error），转到主线程执行，
     * 对 sentences/playIndex/queued/nextIndex 的修改都在主线程完成。
     */
    private void handle(String utterId, final int type) {
        // Example: "s:4:17" yields generation 4 and sentence 17; ids that pump() did not build
        // give null and are ignored.
        int[] uid = parseUid(utterId);
        if (uid == null) return;
        final int g = uid[0];   // 代次
        final int idx = uid[1]; // 句号
        // This check avoids posting stale work; the second check inside run() catches a generation
        // change while the runnable waits in the main queue, such as pause() right after an engine
        // callback.
        if (g != gen) return;   // 非当前代次 → 旧任务残留回调，直接丢弃

        main.post(new Runnable() {
            @Override public void run() {
                if (g != gen) return; // 主线程排队期间代次又变了 → 再丢
                final Callback cb = callback;

                if (type == 1) { // ---- onStart：开始播放 ----
                    // Re-arming here replaces the submit-time timeout with one sized to this
                    // sentence.
                    playIndex = idx;
                    armWatchdog();
                    if (cb != null) cb.onSentenceStart(idx);
                    return;
                }

                // ---- onDone / onError：出队 → 推进 → 按需补句 ----
                if (type == 2) {
                    // Clamped at zero because the watchdog resets queued without bumping gen, so a
                    // late callback of the same generation can still arrive.
                    queued = Math.max(0, queued - 1);
                    playIndex = idx;
                    // Only a completed sentence resets the skip counter; errors and watchdog
                    // firings do not.
                    stuckSkips = 0;
                    if (cb != null) cb.onSentenceEnd(idx);
                } else {
                    // An error still frees a window slot and playback continues; playIndex is left
                    // unchanged.
                    queued = Math.max(0, queued - 1);
                    if (cb != null) cb.onError("第 " + (idx + 1) + " 句合成失败，已跳过");
                }

                // pause() and stop() bump gen, so their callbacks are normally dropped earlier;
                // this mainly covers a watchdog that already gave up.
                if (!active) return; // 已暂停/停止，不再续播（resume 会重开）

                // 全部读完：无待提交句 && 无在排队
                if (nextIndex >= sentences.size() && queued <= 0) {
                    // Reached only when nextIndex is past the end (everything submitted) and
                    // queued is 0 (nothing still playing); otherwise pump() refills the window.
                    active = false;
                    disarmWatchdog();
                    if (cb != null) cb.onFinished();
                } else {
                    pump(); // 补句：把窗口补满
                }
            }
        });
    }

    // ================= 看门狗（防止个别引擎卡住不回调） =================

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // A firing after pause(), stop() or finishing does nothing because active is false.
            if (!active || tts == null) return;
            // Checked before incrementing, so the first eight firings without a finished sentence
            // in between each skip, and the ninth stops playback.
            if (stuckSkips >= MAX_STUCK_SKIP) {
                // 连续多句都卡死 → 整体停止并告知
                active = false;
                final Callback cb = callback;
                if (cb != null) {
                    cb.onError("连续多句没有回调，已停止。建议换一个 TTS 引擎。");
                    cb.onFinished();
                }
                return;
            }
            stuckSkips++;
            // stop() flushes every queued sentence, which is why queued drops to 0 and pump()
            // resubmits from nextIndex.
            try { tts.stop(); } catch (Exception ignore) {} // 清掉引擎里卡住的批次
            queued = 0;
            // 跳过卡住的这句，被清掉的后续句从它后面重新提交
            if (playIndex >= 0) nextIndex = playIndex + 1;
            final Callback cb = callback;
            if (cb != null) cb.onError("引擎无响应，跳过卡住的句子（第 " + stuckSkips + " 次）");
            if (nextIndex >= sentences.size()) {
                active = false;
                if (cb != null) cb.onFinished();
                return;
            }
            // pump() re-arms the watchdog on each successful submit; if every submit fails it
            // reports onFinished itself.
            pump();
        }
    };

    private void armWatchdog() {
        // Removing first keeps at most one watchdog scheduled.
        main.removeCallbacks(watchdog);
        // 等待时长 = 该句字数 × 400ms + 20s 余量，上限 3 分钟；无当前句时 30s
        int waitMs = 30_000;
        if (playIndex >= 0 && playIndex < sentences.size()) {
            int len = sentences.get(playIndex).length();
            // Example: a Sentence whose length() is 50 waits 40,000 ms; a length of 400 or more
            // hits the 180,000 ms cap.
            waitMs = (int) Math.min(3L * 60_000L, len * 400L + 20_000L);
        }
        main.postDelayed(watchdog, waitMs);
    }

    private void disarmWatchdog() {
        main.removeCallbacks(watchdog);
    }

    // ================= 调度核心 =================

    /** 把尾部窗口补满——向引擎提交待合成的句子。 */
    private void pump() {
        // 未在播放或引擎未就绪时不提交
        if (!active || tts == null || !ready) return;
        // Each pass submits one sentence with QUEUE_ADD, so it plays after those already queued;
        // the loop stops at WINDOW outstanding or at the end of the list.
        while (queued < WINDOW && nextIndex < sentences.size()) {
            Sentence s = sentences.get(nextIndex);
            int idx = nextIndex;
            String uid = "s:" + gen + ":" + idx;
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);

            int res = TextToSpeech.ERROR;
            try {
                res = tts.speak(s.text, TextToSpeech.QUEUE_ADD, params, uid);
            } catch (Exception ignored) {}

            // nextIndex advances whether or not speak() succeeded, so a rejected sentence is
            // skipped rather than retried.
            nextIndex++;
            if (res == TextToSpeech.SUCCESS) {
                queued++;
                armWatchdog(); // 提交后即开始计时，起播后再按句长重设
            } else {
                // 提交失败：跳过该句并告知
                final Callback cb = callback;
                if (cb != null) cb.onError("speak() 返回错误，第 " + (idx + 1) + " 句已跳过");
            }
        }
        // Reached when nothing is outstanding and nothing remains, e.g. a start index at or past
        // the end, or every remaining speak() failing.
        if (queued == 0 && nextIndex >= sentences.size()) {
            active = false;
            disarmWatchdog();
            final Callback cb = callback;
            if (cb != null) cb.onFinished();
        }
    }

    // ================= 对外播放控制 API =================

    /**
     * 从指定句号开始播放给定句子列表，同时可切换语言。
     * 若引擎尚未就绪，只记下句子列表和起始位置，不开始播放。
     */
    public void speakChapter(List<Sentence> list, int startIndex, Locale lang) {
        if (list == null) list = Collections.emptyList();

        gen++; // 新一代：旧回调自动失效
        disarmWatchdog();
        sentences = list;
        // Example: -3 becomes 0, and 50 on a 20-sentence list becomes 20, which makes pump()
        // report onFinished straight away.
        nextIndex = Math.max(0, Math.min(startIndex, list.size()));
        playIndex = -1;
        queued = 0;
        stuckSkips = 0;

        if (lang != null) {
            locale = lang;
            if (tts != null && ready) {
                try { tts.setLanguage(locale); } catch (Exception ignored) {}
            }
        }

        // onInit does not start playback, so a list stored here needs a later resume() once the
        // engine is ready.
        if (!ready || tts == null) {
            // 引擎还没 ready：只保留上面记下的状态
            return;
        }
        if (list.isEmpty()) { active = false; return; }

        try { tts.stop(); } catch (Exception ignored) {} // 清掉引擎里旧的队列
        queued = 0;   // stop() 后引擎无在播，清零以便 pump() 补满窗口
        active = true;
        pump();
    }

    /**
     * 暂停：立即打断引擎播放，并把位置回退到最近开始/播完的那一句，
     * 作为下次继续的起点。
     */
    public void pause() {
        active = false;
        disarmWatchdog();
        gen++; // 废止在途回调，避免继续推进
        queued = 0;
        if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
        // Rewinds to the sentence last started or finished, so resume() replays it from its start;
        // e.g. playIndex 4 and nextIndex 10 after a full window gives nextIndex 4.
        if (playIndex >= 0) nextIndex = playIndex;
    }

    /** 继续播放：从 nextIndex 重开整窗口，已到末尾则从头开始。 */
    public void resume() {
        // Without a ready engine or with an empty list it returns without changing any state.
        if (!ready || tts == null || sentences.isEmpty()) return;
        gen++; // 再次自增，与暂停期间所有残留回调隔绝
        queued = 0;
        stuckSkips = 0;
        // A position at or past the end wraps to the first sentence.
        if (nextIndex >= sentences.size()) nextIndex = 0;
        active = true;
        pump();
    }

    /** 彻底停止并把位置复位。 */
    public void stop() {
        // Unlike pause(), the position returns to the start while the list is kept, so a later
        // resume() plays from sentence 0.
        active = false;
        disarmWatchdog();
        gen++;
        queued = 0;
        playIndex = -1;
        nextIndex = 0;
        if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
    }

    // ================= 参数 API =================

    public void setRate(float r) {
        // Stored even before the engine is ready; onInit applies the stored value.
        rate = Math.max(0.5f, Math.min(3.0f, r));
        if (tts != null && ready) { try { tts.setSpeechRate(rate); } catch (Exception ignored) {} }
    }
    public float getRate() { return rate; }

    public void setPitch(float p) {
        if (p < 0.5f) p = 0.5f; if (p > 2f) p = 2f;
        // Rounded to one decimal after clamping: 1.27 becomes round(12.7) / 10 = 1.3.
        pitch = Math.round(p * 10f) / 10f;
        if (tts != null && ready) { try { tts.setPitch(pitch); } catch (Exception ignored) {} }
    }
    public float getPitch() { return pitch; }

    public void setVoiceByName(String voiceName) {
        // Needs a ready engine; the choice applies only to the current tts instance and is not
        // stored in any field.
        if (voiceName == null || voiceName.length() == 0) return;
        if (tts == null || !ready) return;
        // 遍历 voices，按名字找到第一个匹配的语音
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null) return;
            for (Voice v : voices) {
                if (v == null) continue;
                String name = v.getName();
                if (voiceName.equals(name)) {
                    tts.setVoice(v);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    // ================= 状态查询 API =================

    /** 是否正在切换引擎（防止重复触发）。 */
    public boolean isBusySwitching() { return switching; }

    /** 当前是否处于播放调度中。 */
    public boolean isActive() { return active; }

    /** 引擎是否已就绪可播。 */
    public boolean isReady() { return ready; }

    /** 最近一次开始或播完的句号。 */
    public int getPlayIndex() { return playIndex; }

    /** 下一句待提交的句号。 */
    public int getNextIndex() { return nextIndex; }

    public Locale getLocale() { return locale; }

    // ================= 引擎选择 / 热换 API =================

    public static final class EngineItem {
        public final String pkg;
        public final String label;
        EngineItem(String pkg, String label) { this.pkg = pkg; this.label = label; }
        @Override public String toString() { return label; }
    }

    /** 枚举本机可用的 TTS 引擎。 */
    public List<EngineItem> listEngines() {
        // Empty before init() has created an engine and after shutdown().
        List<EngineItem> list = new ArrayList<EngineItem>();
        if (tts == null) return list;
        try {
            List<TextToSpeech.EngineInfo> infos = tts.getEngines();
            if (infos != null) {
                for (int i = 0; i < infos.size(); i++) {
                    TextToSpeech.EngineInfo info = infos.get(i);
                    String label = (info.label == null || info.label.length() == 0) ? info.name : info.label;
                    list.add(new EngineItem(info.name, label));
                }
            }
        } catch (Exception ignored) {}
        // 兜底：getEngines 为空时至少放入系统默认引擎
        if (list.isEmpty() && tts.getDefaultEngine() != null) {
            // Used only when enumeration produced nothing, e.g. getEngines() threw or returned
            // null.
            list.add(new EngineItem(tts.getDefaultEngine(), tts.getDefaultEngine()));
        }
        return list;
    }

    /** 系统默认引擎包名；取不到时返回 init 时传入的包名。 */
    public String defaultEnginePkg() {
        // Gives the system default engine, which may differ from the one passed to init();
        // enginePkg is used only when tts is null or the query fails.
        if (tts == null) return enginePkg;
        try {
            String d = tts.getDefaultEngine();
            return (d != null) ? d : enginePkg;
        } catch (Exception e) { return enginePkg; }
    }

    /**
     * 切换 TTS 引擎：
     * <ol>
     *   <li>保存：代次号、播放状态、续播句号、句子列表、语言；</li>
     *   <li>停止：停止并释放旧引擎、移除看门狗、废止旧代次回调；</li>
     *   <li>按新引擎包名重新 init()，若原先在播放则置"待续"标记（pending resume）；</li>
     *   <li>调用方可通过 {@link #consumePendingResume()} 决定是否续播。</li>
     * </ol>
     *
     * @param enginePackage 目标引擎包名；null/空串=系统默认引擎
     * @param cb 新的回调，交给 init()
     * @return true=已开始切换；false=上一次切换尚未完成
     */
    public boolean switchEngine(final String enginePackage, final Callback cb) {
        // Check and set happen under switchLock, so two concurrent calls cannot both start a
        // switch; postReady() clears the flag.
        synchronized (switchLock) {
            if (switching) return false; // 防重入：上一次切换还没完成
            switching = true;
        }

        // ---- 保存状态后停止旧引擎 ----
        final int oldGen = gen;
        final boolean wasActive = active;
        // Resuming from playIndex replays the sentence that was playing, as pause() does; with
        // none started it falls back to nextIndex.
        final int continueFrom = (playIndex >= 0) ? playIndex : nextIndex; // 续播起点
        final List<Sentence> oldSentences = sentences;
        final Locale oldLocale = locale;

        shutdownInternal();          // 停引擎 + 清看门狗 + 释放旧 TTS 实例
        // shutdownInternal() leaves gen alone, so this bump is what invalidates the old engine's
        // late callbacks.
        gen = oldGen + 1;            // 旧引擎所有残留回调一律失效

        // ---- 用新引擎重新 init ----
        init(cb, enginePackage);

        // ---- 恢复续播快照 ----
        sentences = (oldSentences == null) ? Collections.<Sentence>emptyList() : oldSentences;
        // Restored after init() returns; ready stays false until the new engine's onInit, so
        // resume() does nothing until onEngineReady reports ok.
        nextIndex = continueFrom;
        locale = oldLocale;
        active = false;
        // Set only when playback was active; the caller reads it through consumePendingResume()
        // and decides whether to call resume().
        if (wasActive) pendingResume = true; // 引擎就绪后可续播
        return true;
    }

    /** 切换引擎时挂起的"引擎就绪后续播"标记。 */
    private volatile boolean pendingResume = false;
    /**
     * Guards the check-and-set of switching in switchEngine() and its reset in postReady().
     */
    private final Object switchLock = new Object();

    public boolean consumePendingResume() {
        // Read-and-clear: returns true at most once per switch that interrupted active playback.
        boolean v = pendingResume;
        pendingResume = false;
        return v;
    }

    /** 仅停引擎回收资源，不清 callback（供引擎热换内部流程调用）。 */
    private void shutdownInternal() {
        // Leaves gen, callback, sentences and the position untouched; callers decide whether to
        // bump gen or clear the rest.
        active = false;
        disarmWatchdog();
        queued = 0;
        ready = false;
        if (tts != null) {
            try {
                // Detached before stop() so this listener no longer receives callbacks from the
                // old engine.
                tts.setOnUtteranceProgressListener(null);
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
        }
    }

    public void shutdown() {
        // Incremented first so runnables already posted by handle() are dropped; callback is then
        // cleared, so later notifications find no receiver.
        gen++; // 废止一切残留回调
        shutdownInternal();
        callback = null;
        sentences = Collections.emptyList();
    }

    // ================= utteranceId 解析 =================

    /** 解析 "s:代次:句号" 格式的 utteranceId，格式不符返回 null。 */
    private static int[] parseUid(String utterId) {
        if (utterId == null) return null;
        String[] parts = utterId.split(":");
        // Any part count other than three, a first part other than "s", or a non-numeric part
        // gives null, e.g. "s:4" or "s:x:2".
        if (parts.length != 3 || !parts[0].equals("s")) return null;
        try {
            return new int[]{ Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
        } catch (Exception e) { return null; }
    }
}
