/*
 * Keeps the app's saved preferences in one SharedPreferences file: the synthesis choices (engine,
 * voice, rate, pitch, language), the custom folder, the export tuning values, the switches and the
 * log level, plus each book's checked chapters. Getters fall back to the same defaults that
 * ExportJob's fields and fromJson use. clampRate and clampPitch keep values inside the ranges of
 * the export page's seek bars, rounded to one decimal.
 */
package com.obtano.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtano.tts.SentenceSplitter;

/**
 * 全局设置（SharedPreferences 一个文件）。
 */
public final class Settings {
    private Settings() {
    }

    /**
     * All keys below live in this one file.
     */
    private static final String FILE = "obtano_settings";

    private static SharedPreferences prefs(Context ctx) {
        // The application context makes any Context, including an activity, reach the same
        // preferences.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String str(Context ctx, String key, String def) {
        String v = prefs(ctx).getString(key, def);
        // A null stored value reads back as the default.
        return v == null ? def : v;
    }

    private static void put(Context ctx, String key, String v) {
        // Null is stored as "", so str returns "" for it rather than the default.
        prefs(ctx).edit().putString(key, v == null ? "" : v).apply();
    }

    private static void put(Context ctx, String key, int v) {
        prefs(ctx).edit().putInt(key, v).apply();
    }

    private static void put(Context ctx, String key, boolean v) {
        prefs(ctx).edit().putBoolean(key, v).apply();
    }

    // ---- 合成参数 ----

    /** TTS 引擎包名，空 = 系统默认。 */
    public static String enginePkg(Context ctx) { return str(ctx, "enginePkg", ""); }
    public static void setEnginePkg(Context ctx, String pkg) { put(ctx, "enginePkg", pkg); }

    /** 音色名，空 = 引擎默认。 */
    public static String voiceName(Context ctx) { return str(ctx, "voiceName", ""); }
    public static void setVoiceName(Context ctx, String name) { put(ctx, "voiceName", name); }

    public static float rate(Context ctx) { return prefs(ctx).getFloat("rate", 1.0f); }
    /**
     * Only the setter clamps; the getter returns the stored value as is.
     */
    public static void setRate(Context ctx, float r) { prefs(ctx).edit().putFloat("rate", clampRate(r)).apply(); }

    public static float pitch(Context ctx) { return prefs(ctx).getFloat("pitch", 1.0f); }
    public static void setPitch(Context ctx, float p) { prefs(ctx).edit().putFloat("pitch", clampPitch(p)).apply(); }

    /** 语速 0.5 ~ 3.0，一位小数（对应语速拉杆 0..25）。 */
    public static float clampRate(float r) { return clamp(r, 0.5f, 3.0f); }

    /** 音调 0.5 ~ 2.0，一位小数（对应音调拉杆 0..15）。 */
    public static float clampPitch(float p) { return clamp(p, 0.5f, 2.0f); }

    private static float clamp(float v, float lo, float hi) {
        // For example, 1.26 rounds to 1.3, 3.4 becomes 3.0, and 0.44 becomes 0.5. With the rate
        // bar, step n maps to 0.5 + 0.1·n.
        v = Math.max(lo, Math.min(hi, v));
        return Math.round(v * 10f) / 10f;
    }

    /** 语言模式：auto / zh / en。 */
    public static String languageMode(Context ctx) { return str(ctx, "languageMode", "auto"); }
    public static void setLanguageMode(Context ctx, String mode) { put(ctx, "languageMode", mode); }

    /** 语言标签（空 = 按模式默认）。 */
    public static String localeTag(Context ctx) { return str(ctx, "localeTag", ""); }

    // ---- 自定义目录（SAF） ----

    public static String customTreeUri(Context ctx) { return str(ctx, "customTreeUri", ""); }
    public static String customTreeName(Context ctx) { return str(ctx, "customTreeName", ""); }
    /**
     * A tree cleared with two empty strings reads as not set.
     */
    public static boolean hasCustomTree(Context ctx) { return customTreeUri(ctx).length() > 0; }

    /** 记下（或用两个空串清掉）自定义目录。 */
    public static void setCustomTree(Context ctx, String uri, String name) {
        // Both keys go into one edit, so the uri and the name always change together.
        prefs(ctx).edit().putString("customTreeUri", uri == null ? "" : uri)
                .putString("customTreeName", name == null ? "" : name).apply();
    }

    // ---- 导出调优 ----

    public static int chunkBudget(Context ctx) { return prefs(ctx).getInt("chunkBudget", SentenceSplitter.CHUNK_BUDGET); }
    /**
     * No bounds are checked here; ExportService floors maxAttempts and timeoutSlack at 1 where it
     * uses them.
     */
    public static void setChunkBudget(Context ctx, int v) { put(ctx, "chunkBudget", v); }

    public static int timeoutSlack(Context ctx) { return prefs(ctx).getInt("timeoutSlack", 3); }
    public static void setTimeoutSlack(Context ctx, int v) { put(ctx, "timeoutSlack", v); }

    public static int maxAttempts(Context ctx) { return prefs(ctx).getInt("maxAttempts", 2); }
    public static void setMaxAttempts(Context ctx, int v) { put(ctx, "maxAttempts", v); }

    // ---- 开关 ----

    public static boolean syncPublic(Context ctx) { return prefs(ctx).getBoolean("syncPublic", false); }
    public static void setSyncPublic(Context ctx, boolean on) { put(ctx, "syncPublic", on); }

    /**
     * The floating window is on by default; the other switches are off.
     */
    public static boolean floatingWindow(Context ctx) { return prefs(ctx).getBoolean("floatingWindow", true); }
    public static void setFloatingWindow(Context ctx, boolean on) { put(ctx, "floatingWindow", on); }

    public static boolean verboseTts(Context ctx) { return prefs(ctx).getBoolean("verboseTts", false); }
    public static void setVerboseTts(Context ctx, boolean on) { put(ctx, "verboseTts", on); }

    /**
     * The default log level is AppLog.INFO.
     */
    public static int logLevel(Context ctx) { return prefs(ctx).getInt("logLevel", AppLog.INFO); }
    public static void setLogLevel(Context ctx, int level) { put(ctx, "logLevel", level); }

    // ---- 每本书的勾选 ----

    /** 记下某本书勾选的章节下标（逗号分隔）。 */
    public static void saveSelection(Context ctx, String bookId, int[] indices) {
        // Null or empty indices are stored as "", which loadSelection reads back as an empty
        // array.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; indices != null && i < indices.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(indices[i]);
        }
        // Each book has its own key, "sel_" followed by its id.
        put(ctx, "sel_" + bookId, sb.toString());
    }

    /** 读回某本书的勾选；没存过返回空数组。 */
    public static int[] loadSelection(Context ctx, String bookId) {
        String csv = str(ctx, "sel_" + bookId, "");
        if (csv.length() == 0) return new int[0];
        // For example, "0,2,5" becomes {0, 2, 5}.
        String[] parts = csv.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i]);
        return out;
    }
}
