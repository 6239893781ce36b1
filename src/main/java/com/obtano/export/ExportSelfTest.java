/*
 * Runs a diagnostic of text-to-speech export on a background HandlerThread and hands a
 * multi-section report string to a callback on the main thread. doTest checks, in order, the
 * installed engines, engine initialisation, Chinese language support, a sample synthesizeToFile,
 * the WAV it produces, and publishing that file to shared storage, then appends paramProbe's rate
 * and pitch comparison. A failing stage appends its conclusion and returns early. One TextToSpeech
 * instance is shared by doTest and the helpers; they swap its progress listener for each utterance
 * and block on CountDownLatch waits, so all of it must run off the main thread, with shutdown
 * last.
 */
package com.obtano.export;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obtano.tts.TtsCatalog;
import com.obtano.util.AppLog;
import com.obtano.util.Io;
import com.obtano.util.MediaStorePublisher;
import com.obtano.util.Settings;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * TTS 引擎导出自检：在后台线程里逐步检查引擎、初始化、中文语音、合成与产出文件，
 * 把每一步的结果列成文本交给回调。
 */
public final class ExportSelfTest {

    /**
     * Utterance id passed both in the params bundle and as the synthesizeToFile argument; the
     * listener ignores callbacks for any other id.
     */
    private static final String UID = "selftest";
    private static final String SAMPLE = "听书导出自检，一二三四五六七八九十。";
    private static final String DIR_NAME = "_selftest";

    /**
     * Volatile because run sets it on the caller's thread, the main looper clears it, and isBusy
     * may read it from any thread; run itself never checks it before starting.
     */
    private static volatile boolean busy = false;

    private ExportSelfTest() {}

    public static boolean isBusy() { return busy; }

    public interface Callback { void onDone(String result); }

    /**
     * The worker thread posts its result back to the main looper, so callback.onDone always runs
     * on the main thread; a null callback is allowed and only resets busy.
     */
    public static void run(Context ctx, Callback callback) {
        busy = true;
        HandlerThread t = new HandlerThread("tts-selftest");
        t.start();
        Handler h = new Handler(t.getLooper());
        Handler main = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                String text;
                try {
                    // The worker uses the application context, not ctx, for the whole test.
                    text = doTest(ctx.getApplicationContext());
                } catch (Throwable err) {
                    AppLog.e("SelfTest", "自检过程抛异常", err);
                    text = "自检过程中抛出异常：\n" + err;
                }
                final String result = text;
                main.post(new Runnable() {
                    @Override public void run() {
                        // The worker looper is quit only after doTest has returned, from the main
                        // thread.
                        t.quit();
                        busy = false;
                        if (callback != null) callback.onDone(result);
                    }
                });
            }
        });
    }

    /**
     * Each early return after the TextToSpeech is built calls shutdown first, so the instance is
     * released on every path.
     */
    private static String doTest(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("【一、TTS 引擎】\n");
        List<TtsCatalog.Engine> engines = TtsCatalog.engines(ctx);
        String preferred = Settings.enginePkg(ctx);
        String systemDefault = TtsCatalog.systemDefaultEngine(ctx);
        if (engines.isEmpty()) {
            sb.append("系统里一个 TTS 引擎都没有。装一个再导出。\n");
            sb.append("\n结论：导出不可用 —— 缺引擎。");
            return sb.toString();
        }
        sb.append("已装 ").append(engines.size()).append(" 个引擎\n");
        for (TtsCatalog.Engine e : engines) {
            sb.append("  · ").append(e.label)
              .append(e.systemDefault ? "（系统默认）" : "")
              .append('\n');
        }
        String wanted = (preferred != null && preferred.length() != 0) ? preferred : systemDefault;
        sb.append("本次用：").append(TtsCatalog.engineLabel(ctx, wanted)).append('\n');

        final CountDownLatch initDone = new CountDownLatch(1);
        // One-element arrays let the anonymous listeners write results that this method reads
        // after the latch; -1 means onInit has not reported.
        final int[] initStatus = new int[]{-1};
        long t0 = System.currentTimeMillis();
        final TextToSpeech speech;
        try {
            TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    initStatus[0] = status;
                    initDone.countDown();
                }
            };
            if (preferred != null && preferred.length() > 0) {
                speech = new TextToSpeech(ctx, listener, preferred);
            } else {
                speech = new TextToSpeech(ctx, listener);
            }
        } catch (Exception e) {
            AppLog.e("SelfTest", "创建 TextToSpeech 就抛异常", e);
            sb.append("\n创建 TTS 实例失败：").append(e.getMessage()).append('\n');
            sb.append("\n结论：导出不可用 —— 引擎起不来。");
            return sb.toString();
        }
        boolean inited;
        try {
            // Waits at most 20 seconds; an interrupt restores the thread's flag and is treated
            // like a timeout.
            inited = initDone.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            inited = false;
        }
        // dur spans construction plus the wait for onInit, so it is the full start-up time.
        long dur = System.currentTimeMillis() - t0;

        sb.append('\n');
        sb.append("【二、引擎初始化】\n");
        if (!inited) {
            sb.append("等了 20 秒都没等到 onInit 回调，引擎八成是废的。\n");
            shutdown(speech);
            sb.append("\n结论：导出不可用 —— 引擎无响应。");
            return sb.toString();
        }
        if (initStatus[0] != TextToSpeech.SUCCESS) {
            sb.append("onInit 返回 ").append(initStatus[0]).append("（非 SUCCESS）。\n");
            shutdown(speech);
            sb.append("\n结论：导出不可用 —— 引擎初始化失败。");
            return sb.toString();
        }
        sb.append("成功，耗时 ").append(dur).append("ms\n");

        sb.append('\n');
        sb.append("【三、中文语音】\n");
        // Starting from LANG_MISSING_DATA means an exception from setLanguage is reported as
        // missing data and makes noZh true.
        int lang = TextToSpeech.LANG_MISSING_DATA;
        try {
            lang = speech.setLanguage(Locale.CHINESE);
        } catch (Exception e) {}
        sb.append("setLanguage(中文) = ").append(langText(lang)).append('\n');
        // 缺中文语音数据或引擎不支持中文都算作有问题，影响最终结论
        boolean noZh = (lang == TextToSpeech.LANG_MISSING_DATA || lang == TextToSpeech.LANG_NOT_SUPPORTED);
        if (lang == TextToSpeech.LANG_NOT_SUPPORTED) {
            sb.append("引擎不支持中文，换一个引擎试试。\n");
        } else if (noZh) {
            sb.append("引擎没装中文语音包，去系统设置里下载语音数据。\n");
        }

        float wantRate = Settings.rate(ctx);
        float wantPitch = Settings.pitch(ctx);
        try {
            // The user's saved rate and pitch are applied before the sample so it sounds like a
            // real export; failures are ignored here.
            speech.setSpeechRate(wantRate);
            speech.setPitch(wantPitch);
        } catch (Exception e) {}
        sb.append("语速 ").append(wantRate).append(" · 音调 ").append(wantPitch).append('\n');

        sb.append('\n');
        sb.append("【四、合成测试】\n");
        sb.append("文本：").append(SAMPLE).append("（").append(SAMPLE.length()).append(" 字）\n");

        final CountDownLatch done = new CountDownLatch(1);
        // 0 means no callback yet, 1 means onDone, and -1 means onError or onStop.
        final int[] result = new int[]{0};
        try {
            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String u) {}
                @Override public void onDone(String u) {
                    if (UID.equals(u)) { result[0] = 1; done.countDown(); }
                }
                @Override public void onError(String u) {
                    if (UID.equals(u)) { result[0] = -1; done.countDown(); }
                }
                @Override public void onStop(String u, boolean i) {
                    if (UID.equals(u)) { result[0] = -1; done.countDown(); }
                }
            });
        } catch (Exception e) {
            sb.append("挂不上进度监听：").append(e.getMessage()).append('\n');
        }

        File dir = new File(ExportStore.baseDir(ctx), DIR_NAME);
        dir.mkdirs();
        File out = new File(dir, "selftest.wav");
        Io.deleteQuietly(out);

        Bundle params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UID);
        int r;
        try {
            r = speech.synthesizeToFile(SAMPLE, params, out, UID);
        } catch (Exception e) {
            AppLog.e("SelfTest", "synthesizeToFile 抛异常", e);
            r = TextToSpeech.ERROR;
        }
        sb.append("synthesizeToFile 返回：").append(r == TextToSpeech.SUCCESS ? "SUCCESS" : "ERROR(" + r + ")").append('\n');
        // Only an immediate non-SUCCESS return aborts; a later onError still goes on to the file
        // check.
        if (r != TextToSpeech.SUCCESS) {
            sb.append("引擎直接拒绝合成。换一个引擎试试。\n");
            shutdown(speech);
            sb.append("\n结论：导出不可用 —— 引擎拒绝合成。");
            return sb.toString();
        }

        boolean sigArrived;
        try {
            // A 60-second timeout does not abort, because the engine may have written the file
            // without calling back.
            sigArrived = done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sigArrived = false;
        }
        sb.append("完成回调：").append(!sigArrived ? "60 秒没等到（引擎不回调，但文件可能还是写出来的）" : (result[0] == 1 ? "收到 onDone" : "收到 onError")).append('\n');

        sb.append('\n');
        sb.append("【五、产出文件】\n");
        sb.append("路径：").append(out.getAbsolutePath()).append('\n');
        if (!out.exists()) {
            sb.append("文件根本不存在 —— 引擎返回了 SUCCESS 却没落文件，这是它的锅。\n");
            shutdown(speech);
            sb.append("\n结论：导出不可用 —— 引擎不落文件，换引擎。");
            return sb.toString();
        }
        long len = out.length();
        boolean isWav = WavTool.isValid(out);
        WavTool.Info info = WavTool.probe(out);
        sb.append("大小：").append(WavTool.humanSize(len)).append(" · 时长：").append(WavTool.humanDuration(info.millis())).append('\n');
        sb.append("WAV 头：").append(isWav ? "合法" : "不完整（文件是坏的）").append('\n');
        if (!isWav || len < 1024) {
            sb.append("文件太小或头不对，这次合成等于没成。\n");
        }

        sb.append('\n');
        sb.append("【六、文件在哪】\n");
        sb.append("App 专属目录：").append(ExportStore.baseDir(ctx).getAbsolutePath()).append("\n");
        sb.append("  （Android 11+ 很多文件管理器看不到这里，不代表没导出）\n");

        String uri = null;
        try {
            uri = MediaStorePublisher.publish(ctx, out, "自检");
        } catch (Exception e) {
            AppLog.w("SelfTest", "发布公共目录异常：" + e.getMessage());
        }
        sb.append("公共音乐目录：").append(MediaStorePublisher.publicDirHint("自检")).append('\n');
        sb.append("发布到公共目录：").append(uri != null ? "成功" : "失败").append('\n');
        if (uri == null) {
            sb.append("  → 去文件管理器找「音乐/Music」里的 ObtaNo 目录时用这个路径。\n");
        }
        Io.deleteQuietly(out);

        sb.append('\n');
        sb.append("【七、语速 / 语调 参数能力实测】\n");
        // paramProbe runs before shutdown because it reuses this engine and directory; it also
        // replaces the progress listener set above.
        sb.append(paramProbe(ctx, speech, dir));

        shutdown(speech);

        sb.append('\n');
        sb.append("【结论】\n");
        // Rejected rate or pitch values in the probe never change this verdict; only Chinese
        // support and a WAV of at least 1024 bytes matter.
        if (!noZh && isWav && len >= 1024) {
            sb.append("正常：TTS 能合成、文件能落盘。导出该出得来。\n");
            sb.append("如果正式导出仍然「秒完成且没文件」，把诊断日志导出给我。\n");
        } else {
            sb.append("有问题：合成出来的文件不对劲，按上面的红字处理。\n");
        }
        return sb.toString();
    }

    /**
     * Synthesizes one fixed text at three rates and then three pitches, records each output's
     * duration, and compares the durations. The saved settings are restored afterwards.
     */
    private static String paramProbe(Context ctx, TextToSpeech tts, File dir) {
        StringBuilder sb = new StringBuilder();
        float wantRate = 1.0f, wantPitch = 1.0f;
        // If the settings cannot be read, 1.0 is used both for display and for the restore at the
        // end.
        try { wantRate = Settings.rate(ctx); wantPitch = Settings.pitch(ctx); } catch (Exception e) {}
        float[] rates = new float[]{0.6f, 1.0f, 2.0f};
        float[] pitches = new float[]{0.6f, 1.0f, 1.8f};
        String probeText = "听书导出自检，一二三四五六七八九十。语速 1.0 倍，语调 1.0。";
        sb.append("同一段文本（").append(probeText.length()).append(" 字）在不同参数下各合成一次，比对产物的音频时长。\n");
        sb.append("你当前界面上的设置：语速 ").append(wantRate).append(" · 语调 ").append(wantPitch).append("（下面几组是固定的对照组，跟当前设置无关）\n");
        long[] rateMs = new long[3];
        boolean[] rateOk = new boolean[3];
        // Rows get their ratio only once the 1.0 entry (index 1) has been measured.
        String[] rows = new String[3];
        sb.append('\n');
        sb.append("① 语速（语调固定 1.0）\n");
        sb.append("  语速参数 | 合成 | 产物大小 | 音频时长 | 相对 1.0x\n");
        for (int i = 0; i < 3; i++) {
            float rate = rates[i];
            rateOk[i] = trySetRate(tts, rate);
            // synthOnce returns {duration ms, size bytes}, both zero when no usable file appeared,
            // so zero doubles as the failure marker below.
            long[] r = synthOnce(tts, probeText, dir, "rate_" + i + ".wav");
            rateMs[i] = r[0];
            rows[i] = String.format(Locale.US, "  %8.1fx | %s | %9s | %8s | ",
                    rate, (rateOk[i] ? "已接受" : "引擎拒绝"),
                    (r[1] > 0 ? WavTool.humanSize(r[1]) : "无"),
                    (r[0] > 0 ? WavTool.humanDuration(r[0]) : "失败"));
        }
        for (int i = 0; i < 3; i++) sb.append(rows[i]).append(ratioText(rateMs, i)).append('\n');
        long[] pitchMs = new long[3];
        boolean[] pitchOk = new boolean[3];
        // The rate goes back to 1.0 so that the pitch runs differ only in pitch.
        trySetRate(tts, 1.0f);
        sb.append('\n');
        sb.append("② 语调（语速固定 1.0）\n");
        sb.append("  语调参数 | 合成 | 产物大小 | 音频时长 | 相对 1.0x\n");
        for (int i = 0; i < 3; i++) {
            float p = pitches[i];
            pitchOk[i] = trySetPitch(tts, p);
            long[] r = synthOnce(tts, probeText, dir, "pitch_" + i + ".wav");
            pitchMs[i] = r[0];
            rows[i] = String.format(Locale.US, "  %8.1f | %s | %9s | %8s | ",
                    p, (pitchOk[i] ? "已接受" : "引擎拒绝"),
                    (r[1] > 0 ? WavTool.humanSize(r[1]) : "无"),
                    (r[0] > 0 ? WavTool.humanDuration(r[0]) : "失败"));
        }
        for (int i = 0; i < 3; i++) sb.append(rows[i]).append(ratioText(pitchMs, i)).append('\n');
        // The user's rate and pitch are restored, but the return values of these calls are not
        // checked.
        trySetRate(tts, wantRate);
        trySetPitch(tts, wantPitch);
        sb.append('\n');
        sb.append("实测结论：\n");
        boolean ok = false;
        // The comparison needs all three durations; a single zero makes the rate result
        // untestable.
        if (rateMs[0] > 0 && rateMs[1] > 0 && rateMs[2] > 0) ok = true;
        if (!ok) {
            sb.append("· 语速：对照组里有 ").append(failedCount(rateMs)).append(" 次没合成出来，这一项测不了。引擎多半不稳定或语音数据不全。\n");
        } else {
            // Slowest over fastest duration. For example, 6000 ms at 0.6x against 3000 ms at 2.0x
            // gives 2.00, which rateVerdict reports as full support; a perfectly linear engine
            // would give about 3.33.
            double ratio = (double) rateMs[0] / rateMs[2];
            sb.append(String.format(Locale.US, "· 语速：0.6x 念了 %s，2.0x 念了 %s，相差 %.2f 倍。%s\n",
                    WavTool.humanDuration(rateMs[0]), WavTool.humanDuration(rateMs[2]),
                    ratio, rateVerdict(ratio)));
        }
        boolean okPitch = false;
        if (pitchMs[0] > 0 && pitchMs[1] > 0 && pitchMs[2] > 0) okPitch = true;
        if (!okPitch) {
            sb.append("· 语调：对照组里有 ").append(failedCount(pitchMs)).append(" 次没合成出来，这一项测不了。\n");
        } else {
            boolean allTried = true;
            // allTried turns false if any setPitch call threw, even though synthesis still produced
            // audio.
            for (int i = 0; i < 3; i++) if (!pitchOk[i]) allTried = false;
            sb.append(allTried ? "· 语调：三档都调用成功且音频正常产出。" : "· 语调：三档音频都正常产出。");
            sb.append("时长分别为 ").append(WavTool.humanDuration(pitchMs[0])).append(" / ").append(WavTool.humanDuration(pitchMs[1])).append(" / ").append(WavTool.humanDuration(pitchMs[2])).append("。");
            sb.append("语调正常只改音高不改语速，时长接近属正常；");
            if (!allTried) sb.append("但有引擎直接拒绝了参数调用，界面上的这项设置对它无效。");
            sb.append("请以你实际听到的高低为准。\n");
        }
        sb.append("\n对照组文件已删除，别在「音乐/Music」里找它们。\n");
        return sb.toString();
    }

    /**
     * Shows duration i relative to index 1, the 1.0 entry: 4500 ms against 3000 ms prints "1.50x".
     * Returns "—" when either value is missing or zero.
     */
    private static String ratioText(long[] ms, int i) {
        if (ms[i] <= 0 || ms.length < 2 || ms[1] <= 0) return "—";
        return String.format(Locale.US, "%.2fx", (double) ms[i] / ms[1]);
    }

    /**
     * Counts entries that are zero or negative, the marker synthOnce leaves for a failed run.
     */
    private static int failedCount(long[] ms) {
        int n = 0;
        for (int i = 0; i < ms.length; i++) if (ms[i] <= 0) n++;
        return n;
    }

    /**
     * Installs a fresh listener keyed to "probe:"+name, so a late callback from an earlier
     * utterance cannot release this latch.
     */
    private static long[] synthOnce(TextToSpeech tts, String text, File dir, String name) {
        long[] measured = new long[]{0, 0};
        final CountDownLatch latch = new CountDownLatch(1);
        final String uid = "probe:" + name;
        try {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String u) {}
                @Override public void onDone(String u) { if (uid.equals(u)) latch.countDown(); }
                @Override public void onError(String u) { if (uid.equals(u)) latch.countDown(); }
                // The overload with an error code also counts, so a callback from either overload
                // releases the latch.
                @Override public void onError(String u, int code) { if (uid.equals(u)) latch.countDown(); }
                @Override public void onStop(String u, boolean i) { if (uid.equals(u)) latch.countDown(); }
            });
        } catch (Exception e) {
            AppLog.w("SelfTest", "参数实测挂监听失败：" + e.getMessage());
        }
        File probe = new File(dir, name);
        Io.deleteQuietly(probe);
        Bundle p = new Bundle();
        p.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);
        int r;
        try { r = tts.synthesizeToFile(text, p, probe, uid); } catch (Exception e) { r = TextToSpeech.ERROR; }
        // The wait happens only on SUCCESS; an exception maps to ERROR, which skips the wait.
        if (r == TextToSpeech.SUCCESS) {
            try { latch.await(60, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // The file is measured even after a timeout; a missing or empty file leaves both results
        // at zero.
        if (probe.isFile() && probe.length() > 0) {
            WavTool.Info info = WavTool.probe(probe);
            measured[0] = info.millis(); measured[1] = probe.length();
        }
        // The probe file is always deleted, which matches the report's note that the comparison
        // files are gone.
        Io.deleteQuietly(probe);
        return measured;
    }

    /**
     * true only means setSpeechRate did not throw; its int return code is ignored.
     */
    private static boolean trySetRate(TextToSpeech tts, float r) {
        try { tts.setSpeechRate(r); return true; } catch (Exception e) { return false; }
    }

    private static boolean trySetPitch(TextToSpeech tts, float p) {
        try { tts.setPitch(p); return true; } catch (Exception e) { return false; }
    }

    /**
     * Values that match none of the known language codes are shown as the raw number.
     */
    private static String langText(int v) {
        if (v == TextToSpeech.LANG_MISSING_DATA) return "缺少语音数据";
        if (v == TextToSpeech.LANG_NOT_SUPPORTED) return "引擎不支持";
        if (v == TextToSpeech.LANG_AVAILABLE) return "可用";
        if (v == TextToSpeech.LANG_COUNTRY_AVAILABLE) return "可用（含国家变体）";
        if (v == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) return "可用（含方言变体）";
        return "返回 " + v;
    }

    /**
     * Null is allowed. stop() comes before shutdown() so that pending synthesis is cancelled
     * first, and any exception is swallowed so cleanup cannot break the report.
     */
    private static void shutdown(TextToSpeech tts) {
        if (tts == null) return;
        try { tts.stop(); tts.shutdown(); } catch (Exception e) {}
    }

    /**
     * Thresholds apply to slowest over fastest duration: 2.0 or more means full support, 1.3 up to
     * 2.0 partial support (for example 1.5), and anything lower means the rate is ignored.
     */
    private static String rateVerdict(double ratio) {
        if (ratio >= 2.0) return "这个引擎确实支持调速，界面上的语速设置有效。";
        if (ratio >= 1.3) return "这个引擎只部分支持调速（多半是分段变速或设了下限），界面上的语速设置有效但不完全线性。";
        return "这个引擎基本忽略了语速参数 —— 界面上的语速设置对它无效，别指望它。";
    }
}
