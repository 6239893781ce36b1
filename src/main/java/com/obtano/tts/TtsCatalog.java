/*
 * Lists the device's text-to-speech engines and the voices one engine offers, and converts between
 * Locale and a stored tag string. engines() resolves every service that answers the TTS service
 * intent and flags the one matching the system default setting. probeVoicesBlocking() builds a
 * throwaway TextToSpeech, waits on a latch for its init callback, copies and sorts its voices,
 * then shuts it down. probeVoices() runs that blocking call on a one-shot HandlerThread and hands
 * the list to the main thread. Every method is static and no state is kept between calls.
 */
package com.obtano.tts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.obtano.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 系统 TTS 能力枚举：引擎列表与各引擎的音色列表。
 */
public final class TtsCatalog {

    private static final String TAG = "TtsCatalog";

    private TtsCatalog() { }

    /** 一个 TTS 引擎（system service）。 */
    public static final class Engine {
        public final String pkg;        // 包名
        public final String label;      // 引擎可读名（应用名）
        /**
         * True when pkg equals systemDefaultEngine(); the engine sort puts such entries first.
         */
        public final boolean systemDefault;
        Engine(String pkg, String label, boolean systemDefault) {
            this.pkg = pkg; this.label = label; this.systemDefault = systemDefault;
        }
        @Override public String toString() { return label; }
    }

    /** 一个音色（某引擎暴露的某 Voice）。 */
    public static final class VoiceItem {
        public final String name;       // Voice.getName()
        public final Locale locale;     // Voice.getLocale()
        /**
         * Left at 0 when Voice.getQuality() throws during probing.
         */
        public final int quality;       // Voice.getQuality()
        /**
         * True only when the voice lists KEY_FEATURE_NETWORK_SYNTHESIS; a failed feature lookup leaves
         * it false.
         */
        public final boolean needsNetwork; // 联网音色

        VoiceItem(String name, Locale locale, int quality, boolean needsNetwork) {
            this.name = name; this.locale = locale; this.quality = quality;
            this.needsNetwork = needsNetwork;
        }

        /** 下拉显示标签：中文语言名 · 短音色名 · 联网提示。 */
        public String label() {
            StringBuilder sb = new StringBuilder();
            // The locale name is rendered in Chinese; a voice with no locale shows "?".
            sb.append(locale == null ? "?" : locale.getDisplayName(Locale.CHINA));
            sb.append(" · ").append(shortName());
            if (needsNetwork) sb.append(" · 需联网");
            return sb.toString();
        }

        /** 取完整 Voice.getName() 最后一个 - 之后的部分作短音色名；不足 2 个字符时回退返回原名。 */
        public String shortName() {
            String n = name == null ? "" : name;
            // Keeps the text after the last '-' only if it has at least two chars and the dash is
            // neither first nor last, e.g. "ab-cd-xyz" gives "xyz", while "ab-c", "-abc" and
            // "abc-" all return the full name.
            int lastDash = n.lastIndexOf('-');
            if (lastDash > 0 && lastDash < n.length() - 1) {
                String s = n.substring(lastDash + 1);
                if (s.length() >= 2) return s;
            }
            return n;
        }

        @Override public String toString() { return label(); }
    }

    /** 读取当前系统默认引擎包名（可能为空）。任意线程均可调用。 */
    public static String systemDefaultEngine(Context ctx) {
        try {
            // Reads the secure setting "tts_default_synth"; both null and any exception become "",
            // so callers never get null.
            String v = Settings.Secure.getString(ctx.getContentResolver(), "tts_default_synth");
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /** 枚举设备上所有 TTS 引擎。 */
    public static List<Engine> engines(Context ctx) {
        List<Engine> out = new ArrayList<>();
        String def = systemDefaultEngine(ctx);
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        List<ResolveInfo> infos = null;
        try {
            // A failing query only logs; infos stays null and the fallback below takes over.
            infos = pm.queryIntentServices(intent, 0);
        } catch (Exception e) {
            AppLog.w(TAG, "枚举 TTS 引擎失败：" + e.getMessage());
        }
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo ri = infos.get(i);
                // Entries without a service package are skipped, so every Engine has a non-null
                // pkg.
                if (ri.serviceInfo == null || ri.serviceInfo.packageName == null) continue;
                CharSequence lbl = null;
                try { lbl = ri.loadLabel(pm); } catch (Exception ignore) { }
                String label = lbl == null ? "" : lbl.toString();
                // An engine with no readable label is shown by its package name.
                if (label.length() == 0) label = ri.serviceInfo.packageName;
                boolean isDef = ri.serviceInfo.packageName.equals(def);
                out.add(new Engine(ri.serviceInfo.packageName, label, isDef));
            }
        }
        // 兜底：枚举失败/空时，补上系统默认引擎；若默认也无，则不塞占位。
        if (out.isEmpty() && def.length() > 0) {
            // The fallback entry uses the package name as its label and is marked default.
            out.add(new Engine(def, def, true));
        }
        // The default engine sorts first, then the rest by label ignoring case.
        Collections.sort(out, new Comparator<Engine>() {
            @Override public int compare(Engine a, Engine b) {
                if (a.systemDefault != b.systemDefault) return a.systemDefault ? -1 : 1;
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        AppLog.i(TAG, "枚举到 " + out.size() + " 个引擎，默认=" + def);
        return out;
    }

    /** 某引擎的音色列表（回调在主线程）。pkg 为空则用系统默认引擎。 */
    public interface VoiceCallback { void onVoices(List<VoiceItem> voices); }

    /**
     * Returns at once; each call starts its own HandlerThread, which quits after the result is
     * posted. The callback runs on the main thread and always receives a non-null list, empty on
     * failure; a null cb is allowed.
     */
    public static void probeVoices(final Context ctx, final String enginePkg,
                                   final long timeoutMs, final VoiceCallback cb) {
        final HandlerThread ht = new HandlerThread("tts-voice-probe");
        ht.start();
        final Handler worker = new Handler(ht.getLooper());
        final Handler main = new Handler(Looper.getMainLooper());
        worker.post(new Runnable() {
            @Override public void run() {
                List<VoiceItem> list = new ArrayList<VoiceItem>();
                try {
                    // Catching Throwable ensures the callback still fires, with an empty list,
                    // whatever the probe throws.
                    list = probeVoicesBlocking(ctx, enginePkg, timeoutMs);
                } catch (Throwable t) {
                    AppLog.w(TAG, "音色探针异常：" + t.getMessage());
                }
                final List<VoiceItem> result = list;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (cb != null) cb.onVoices(result);
                    }
                });
                // quitSafely lets this runnable finish and then ends the thread, so nothing posted
                // later to worker would run.
                ht.quitSafely();
            }
        });
    }

    /** 根据引擎包名返回可读标签；未找到则返回包名，包名为空返回"系统默认"。 */
    public static String engineLabel(Context ctx, String enginePkg) {
        // An empty package returns the fixed label without enumerating engines.
        if (enginePkg == null || enginePkg.length() == 0) return "系统默认";
        // Each call enumerates all engines again, so this costs a full package query.
        List<Engine> es = engines(ctx);
        for (int i = 0; i < es.size(); i++) {
            if (es.get(i).pkg.equals(enginePkg)) return es.get(i).label;
        }
        return enginePkg;
    }

    /**
     * 阻塞版（后台线程调用，勿在 UI 线程调用）。
     * 引擎无响应时最多等 timeoutMs 毫秒，返回空列表；pkg 为空用系统默认。
     */
    public static List<VoiceItem> probeVoicesBlocking(final Context ctx, final String enginePkg,
                                                      final long timeoutMs) {
        // Returned as-is on every failure path, so callers get an empty list, never null.
        final List<VoiceItem> result = new ArrayList<VoiceItem>();
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the anonymous listener write values this method reads after the
        // latch.
        final boolean[] ok = {false};
        final TextToSpeech[] holder = new TextToSpeech[1];
        TextToSpeech.OnInitListener onInit = new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // Init counts as successful only if the probe was already stored in holder when
                // the callback arrived.
                ok[0] = (status == TextToSpeech.SUCCESS && holder[0] != null);
                latch.countDown();
            }
        };
        TextToSpeech probe;
        try {
            // A null or empty package uses the two-argument constructor, which binds the system
            // default engine.
            probe = (enginePkg == null || enginePkg.length() <= 0)
                    ? new TextToSpeech(ctx.getApplicationContext(), onInit)
                    : new TextToSpeech(ctx.getApplicationContext(), onInit, enginePkg);
        } catch (Exception e) {
            AppLog.w(TAG, "音色探针创建失败：" + e.getMessage());
            return result;
        }
        holder[0] = probe;
        // The wait ends after timeoutMs even without a callback; ok then stays false and the
        // result is empty. An interrupt re-sets the flag and continues the same way.
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (ok[0]) {
            try {
                Set<Voice> voices = probe.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        if (v == null || v.getName() == null) continue;
                        // Fallbacks used when the quality or feature getters throw; the voice is
                        // still listed.
                        int q = 0; boolean net = false;
                        Locale loc = v.getLocale();
                        try {
                            q = v.getQuality();
                            try { net = v.getFeatures() != null
                                    && v.getFeatures().contains(
                                    TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS); }
                            catch (Exception ignore) { }
                        } catch (Exception ignore) { }
                        result.add(new VoiceItem(v.getName(), loc, q, net));
                    }
                }
            } catch (Exception e) {
                AppLog.w(TAG, "getVoices() 失败：" + e.getMessage());
            }
        } else {
            AppLog.w(TAG, "音色探针初始化失败");
        }
        // Runs on every path after construction, success, failure or timeout, so the probe engine
        // is always shut down.
        try {
            probe.setOnUtteranceProgressListener(null);
            probe.stop(); probe.shutdown();
        } catch (Exception ignore) { }
        // 排序：中文优先，其次英文，再按质量高优先，最后按语言标签
        Collections.sort(result, new Comparator<VoiceItem>() {
            @Override public int compare(VoiceItem a, VoiceItem b) {
                boolean az = (a.locale != null ? a.locale.toLanguageTag() : "").startsWith("zh");
                boolean bz = (b.locale != null ? b.locale.toLanguageTag() : "").startsWith("zh");
                if (az != bz) return az ? -1 : 1;
                boolean ae = (a.locale != null ? a.locale.toLanguageTag() : "").startsWith("en");
                boolean be = (b.locale != null ? b.locale.toLanguageTag() : "").startsWith("en");
                if (ae != be) return ae ? -1 : 1;
                if (a.quality != b.quality) return b.quality - a.quality;
                return (a.locale != null ? a.locale.toLanguageTag() : "")
                        .compareToIgnoreCase(b.locale != null ? b.locale.toLanguageTag() : "");
            }
        });
        AppLog.i(TAG, "引擎 " + (enginePkg == null ? "default" : enginePkg)
                + " 提供 " + result.size() + " 个音色");
        return result;
    }

    /** Locale → 持久化用的语言标签字符串（API21+ 用 toLanguageTag，否则 language-country）。 */
    public static String localeTag(Locale l) {
        // A null locale maps to "".
        if (l == null) return "";
        if (Build.VERSION.SDK_INT >= 21) return l.toLanguageTag();
        // Below API 21 this joins language and country, e.g. Locale("zh","CN") gives "zh-CN" and a
        // locale with no country gives "zh-".
        return l.getLanguage() + "-" + l.getCountry();
    }

    /** 持久化语言标签 → Locale；空/异常回退默认（null 回退中文）。 */
    public static Locale localeOf(String tag, Locale fallbackOnError) {
        // An empty tag returns the given fallback, or Locale.CHINESE when that fallback is null.
        if (tag == null || tag.length() == 0) return fallbackOnError == null ? Locale.CHINESE : fallbackOnError;
        try {
            return Locale.forLanguageTag(tag);
        } catch (Exception e) {
            // Any exception from parsing uses the same fallback rule as an empty tag.
            return fallbackOnError == null ? Locale.CHINESE : fallbackOnError;
        }
    }
}
