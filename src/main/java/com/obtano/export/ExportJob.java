/*
 * Describes one queued audio export as a bag of public fields and moves it between three forms:
 * settings via applyDefaults, an Intent for ExportService via toIntent/fromIntent, and JSON for
 * the persisted queue via queueToJson/queueFromJson. A job is normally built with the
 * four-argument constructor, filled by applyDefaults, then passed to ExportQueue.enqueue, which
 * assigns jobId, status and enqueuedAt. queueToJson also saves ExportQueue's sequence counter, and
 * queueFromJson pushes it back through restoreSeq, so the two classes share that counter across
 * restarts.
 */
package com.obtano.export;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obtano.tts.SentenceSplitter;
import com.obtano.util.AppLog;
import com.obtano.util.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个音频导出任务（= 一次排队项）。
 *
 * <ul>
 *   <li>{@link #applyDefaults(Context)} 一次性把所有参数填好（语速/音调/引擎/分块预算等），
 *       ExportService 只管执行。</li>
 *   <li>{@link #toIntent(Context)} / {@link #fromIntent(Intent)} 用 intent extras 传递整组参数。</li>
 *   <li>{@link #queueToJson(List)} / {@link #queueFromJson(String)} 用 JSON 下沉整个队列，下次启动能恢复。</li>
 * </ul>
 */
public class ExportJob {

    /**
     * Identity and chapter selection; chapterCount is the length of indices, and both constructors
     * and both decoders replace a null indices with an empty array.
     */
    public String bookId = "";
    public String bookTitle = "";
    public int[] indices = new int[0];
    public boolean syncPublic;

    // 导出所需的全部"快照"参数（任务创建时填好）
    public String enginePkg = "";
    /** SAF 自定义目录 URI（可为空）。 */
    public String customTree = "";
    /**
     * Snapshot of playback parameters; languageText maps languageMode "zh" and "en" to labels and
     * treats every other value as automatic detection.
     */
    public String voiceName = "";
    public float rate = 1.0f;
    public float pitch = 1.0f;
    public String languageMode = "auto";
    public String localeTag = "";
    /**
     * These three defaults are repeated as fallbacks in fromIntent and fromJson, so a change here
     * must be made in all three places or restored jobs will differ from new ones.
     */
    public int chunkBudget = SentenceSplitter.CHUNK_BUDGET;
    public int timeoutSlack = 3;
    public int maxAttempts = 2;

    // 队列元数据（落盘恢复时也保留）
    public long jobId;          // 入队分配；0 = 未入队
    /**
     * Holds one of the ExportQueue.ST_* codes; only ExportQueue changes it, and the Intent form
     * does not carry it.
     */
    public int status;          // 见 ExportQueue.ST_*
    public long enqueuedAt;     // 入队时间戳（毫秒）
    public String resultSummary = "";

    public ExportJob() {}

    /**
     * bookTitle and indices are null-guarded here; bookId is stored as given.
     */
    public ExportJob(String bookId, String bookTitle, int[] indices, boolean syncPublic) {
        this.bookId = bookId;
        this.bookTitle = bookTitle == null ? "" : bookTitle;
        this.indices = indices == null ? new int[0] : indices;
        this.syncPublic = syncPublic;
    }

    public int chapterCount() { return indices == null ? 0 : indices.length; }

    /** 把设置里的当前参数填到任务上（enginePkg/语速/音调/分块参数等）。 */
    public ExportJob applyDefaults(Context ctx) {
        // Overwrites every parameter from Settings at once, so later settings changes do not
        // affect a job already filled; only customTree gets a null guard here.
        enginePkg = Settings.enginePkg(ctx);
        voiceName = Settings.voiceName(ctx);
        customTree = Settings.customTreeUri(ctx);
        if (customTree == null) customTree = "";
        rate = Settings.rate(ctx);
        pitch = Settings.pitch(ctx);
        languageMode = Settings.languageMode(ctx);
        localeTag = Settings.localeTag(ctx);
        chunkBudget = Settings.chunkBudget(ctx);
        timeoutSlack = Settings.timeoutSlack(ctx);
        maxAttempts = Settings.maxAttempts(ctx);
        return this;
    }

    /** 给 UI 列表展示的参数摘要。 */
    public String paramSummary() {
        StringBuilder sb = new StringBuilder();
        // Locale.CHINA fixes '.' as the decimal separator regardless of device locale; rate 1.5,
        // pitch 1.0, mode "auto" and no voice yield three segments joined by " · ", with a fourth
        // only when voiceName is non-empty.
        sb.append("语速 ").append(String.format(Locale.CHINA, "%.1fx", rate));
        sb.append(" · 音调 ").append(String.format(Locale.CHINA, "%.1f", pitch));
        sb.append(" · ").append(languageText());
        if (voiceName != null && voiceName.length() > 0) sb.append(" · 音色 ").append(voiceName);
        return sb.toString();
    }

    public String languageText() {
        if ("zh".equals(languageMode)) return "中文";
        if ("en".equals(languageMode)) return "英文";
        return "自动识别";
    }

    /** 写到 intent extras（service 拿到时还原）。 */
    public Intent toIntent(Context ctx) {
        // The extra keys written here must match those read in fromIntent; note the language mode
        // travels as "langMode" while JSON uses "languageMode". status, enqueuedAt and
        // resultSummary are not sent, so the service-side copy has defaults for them.
        Intent i = new Intent(ctx, ExportService.class);
        i.setAction(ExportService.ACTION_START);
        i.putExtra("bookId", bookId);
        i.putExtra("indices", indices);
        i.putExtra("syncPublic", syncPublic);
        i.putExtra("enginePkg", enginePkg);
        i.putExtra("voiceName", voiceName);
        i.putExtra("rate", rate);
        i.putExtra("pitch", pitch);
        i.putExtra("langMode", languageMode);
        i.putExtra("localeTag", localeTag);
        i.putExtra("chunkBudget", chunkBudget);
        i.putExtra("timeoutSlack", timeoutSlack);
        i.putExtra("maxAttempts", maxAttempts);
        i.putExtra("bookTitle", bookTitle);
        i.putExtra("jobId", jobId);
        i.putExtra("customTree", customTree);
        return i;
    }

    public static ExportJob fromIntent(Intent i) {
        ExportJob j = new ExportJob();
        // Each missing string extra falls back to the field's default, except bookId and
        // bookTitle, which are assigned straight from the extras.
        j.bookId = i.getStringExtra("bookId");
        j.bookTitle = i.getStringExtra("bookTitle");
        j.indices = i.getIntArrayExtra("indices");
        if (j.indices == null) j.indices = new int[0];
        j.syncPublic = i.getBooleanExtra("syncPublic", false);
        String ep = i.getStringExtra("enginePkg");
        j.enginePkg = ep == null ? "" : ep;
        String vn = i.getStringExtra("voiceName");
        j.voiceName = vn == null ? "" : vn;
        j.rate = i.getFloatExtra("rate", 1.0f);
        j.pitch = i.getFloatExtra("pitch", 1.0f);
        String lm = i.getStringExtra("langMode");
        j.languageMode = lm == null ? "auto" : lm;
        String lt = i.getStringExtra("localeTag");
        j.localeTag = lt == null ? "" : lt;
        j.chunkBudget = i.getIntExtra("chunkBudget", SentenceSplitter.CHUNK_BUDGET);
        j.timeoutSlack = i.getIntExtra("timeoutSlack", 3);
        j.maxAttempts = i.getIntExtra("maxAttempts", 2);
        j.jobId = i.getLongExtra("jobId", 0);
        String ct = i.getStringExtra("customTree");
        j.customTree = ct == null ? "" : ct;
        return j;
    }

    /**
     * 用前台服务启动导出。
     * Android 8+ 走 startForegroundService；老版本降级走 startService。
     */
    public static void start(Context ctx, ExportJob job) {
        // Any exception from starting the service is only logged, so the caller gets no signal
        // that the export did not start.
        Intent i = job.toIntent(ctx);
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception e) {
            AppLog.e("ExportJob", "启动导出服务失败", e);
        }
    }

    /** 请求服务停止。 */
    public static void requestStop(Context ctx) {
        Intent i = new Intent(ctx, ExportService.class);
        i.setAction(ExportService.ACTION_STOP);
        // Failures are swallowed, so this never throws to the caller.
        try { ctx.startService(i); } catch (Exception ignored) {}
    }

    /** 请求服务清空待执行队列。 */
    public static void requestClearQueue(Context ctx) {
        Intent i = new Intent(ctx, ExportService.class);
        i.setAction(ExportService.ACTION_CLEAR);
        try { ctx.startService(i); } catch (Exception ignored) {}
    }

    // ==================== JSON 持久化 ====================

    private static JSONObject toJson(ExportJob j) throws Exception {
        JSONObject o = new JSONObject();
        // Unlike the Intent form, this keeps queue metadata (status, enqueuedAt, resultSummary) so
        // a restored queue can show it.
        o.put("jobId", j.jobId);
        o.put("bookId", j.bookId);
        o.put("bookTitle", j.bookTitle);
        o.put("syncPublic", j.syncPublic);
        o.put("enginePkg", j.enginePkg);
        o.put("customTree", j.customTree);
        o.put("voiceName", j.voiceName);
        // The float is widened to double for JSON; fromJson casts it back, and
        // float-to-double-to-float returns the exact original value.
        o.put("rate", j.rate);
        o.put("pitch", j.pitch);
        o.put("languageMode", j.languageMode);
        o.put("localeTag", j.localeTag);
        o.put("chunkBudget", j.chunkBudget);
        o.put("timeoutSlack", j.timeoutSlack);
        o.put("maxAttempts", j.maxAttempts);
        o.put("status", j.status);
        o.put("enqueuedAt", j.enqueuedAt);
        o.put("resultSummary", j.resultSummary);
        JSONArray arr = new JSONArray();
        int[] idx = j.indices;
        if (idx != null) for (int i = 0; i < idx.length; i++) arr.put(idx[i]);
        o.put("indices", arr);
        return o;
    }

    private static ExportJob fromJson(JSONObject o) {
        ExportJob j = new ExportJob();
        // Every field uses an opt* read with the same default as the Java field, so JSON with
        // missing keys still yields a usable job; a missing status becomes ST_PENDING.
        j.jobId = o.optLong("jobId", 0);
        j.bookId = o.optString("bookId", "");
        j.bookTitle = o.optString("bookTitle", "");
        j.syncPublic = o.optBoolean("syncPublic", false);
        j.enginePkg = o.optString("enginePkg", "");
        j.customTree = o.optString("customTree", "");
        j.voiceName = o.optString("voiceName", "");
        j.rate = (float) o.optDouble("rate", 1.0);
        j.pitch = (float) o.optDouble("pitch", 1.0);
        j.languageMode = o.optString("languageMode", "auto");
        j.localeTag = o.optString("localeTag", "");
        j.chunkBudget = o.optInt("chunkBudget", SentenceSplitter.CHUNK_BUDGET);
        j.timeoutSlack = o.optInt("timeoutSlack", 3);
        j.maxAttempts = o.optInt("maxAttempts", 2);
        j.status = o.optInt("status", ExportQueue.ST_PENDING);
        j.enqueuedAt = o.optLong("enqueuedAt", 0);
        j.resultSummary = o.optString("resultSummary", "");
        JSONArray arr = o.optJSONArray("indices");
        int n = arr == null ? 0 : arr.length();
        j.indices = new int[n];
        // optInt yields 0 for an entry that is not a number, so a malformed index becomes chapter
        // 0 rather than an error.
        for (int i = 0; i < n; i++) j.indices[i] = arr.optInt(i);
        return j;
    }

    /** 把任务列表连同当前序号序列化成一段 JSON 串；失败返回 null。 */
    public static String queueToJson(List<ExportJob> all) {
        // Output shape is {"seq": counter, "jobs": [...]}; any exception aborts the whole list and
        // yields null.
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < all.size(); i++) arr.put(toJson(all.get(i)));
            JSONObject wrap = new JSONObject();
            wrap.put("seq", seqForSave());
            wrap.put("jobs", arr);
            return wrap.toString();
        } catch (Exception e) {
            AppLog.e("ExportJob", "队列序列化失败", e);
            return null;
        }
    }

    /**
     * Reads ExportQueue's counter; when called from ExportQueue.persist the class lock is already
     * held and is re-entered on the same thread.
     */
    private static long seqForSave() {
        // 跟 ExportQueue 静态序号同步
        return ExportQueue.currentSeq();
    }

    /** 从 JSON 还原队列；失败返回 null（容错，空队列不阻塞）。 */
    public static List<ExportJob> queueFromJson(String json) {
        // Null is returned for an empty string, a missing "jobs" array, or a parse error;
        // ExportQueue.persist writes "" when nothing is unfinished, which lands in the first case.
        if (json == null || json.length() == 0) return null;
        try {
            JSONObject wrap = new JSONObject(json);
            JSONArray arr = wrap.optJSONArray("jobs");
            if (arr == null) return null;
            List<ExportJob> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // Array entries that are not objects are skipped rather than failing the whole
                // restore.
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(fromJson(o));
            }
            // 把序号顶到不小于落盘时的值，避免重号
            long maxId = wrap.optLong("seq", 0);
            // Because the saved seq was the counter value at save time, it is at least every saved
            // jobId; for example a saved seq of 7 after a restart makes the next enqueue assign 8.
            ExportQueue.restoreSeq(maxId);
            AppLog.i("ExportJob", "从落盘读回 " + out.size() + " 个任务");
            return out;
        } catch (Exception e) {
            AppLog.e("ExportJob", "队列反序列化失败，按空队列处理", e);
            return null;
        }
    }
}
