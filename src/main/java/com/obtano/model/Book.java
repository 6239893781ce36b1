/*
 * Holds one library book's metadata, reading position and per-book reading and voice preferences
 * as public mutable fields, and converts it to and from a flat JSONObject. BookLibrary stores its
 * list through toJson and fromJson, so the keys used in both methods must stay identical for saved
 * progress to survive a reload.
 */
package com.obtano.model;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一本书在书库里的元数据（书本信息 + 阅读进度 + 本书阅读偏好）。
 *
 * 书籍文件存在 filesDir/books 下（见 BookLibrary.booksDir）。
 */
public class Book {

    public static final String FORMAT_TXT = "TXT";
    public static final String FORMAT_EPUB = "EPUB";

    // ---- 书本信息 ----
    public String id = "";
    public String title = "";
    public String author = "";
    public String format = FORMAT_TXT;  // TXT / EPUB
    public String path = "";            // 书籍文件的绝对路径
    public long addedAt;                // 加入书架时间
    public int chapterCount;            // 章节总数
    public int charCount;               // 全文总字数

    // ---- 阅读进度 ----
    public String lastChapterId = "";   // 上次听到的章节 id
    public int lastChapterIndex;
    public int lastSentence;            // 上次在章节里朗读到第几句（句索引）

    // ---- 本书阅读偏好 ----
    public int fontSp = 17;             // 阅读页文字大小（sp）
    public float rate = 1.0f;           // 朗读语速
    public float pitch = 1.0f;          // 音调

    // ---- 本书朗读音色 ----
    public String voiceName = "";       // 选中音色名
    public String enginePkg = "";       // 选中的 TTS 引擎包名

    /**
     * Writes every field under a key equal to its name, with rate and pitch widened to double. A
     * JSONException is caught and dropped, so callers always get an object back.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("title", title);
            o.put("author", author);
            o.put("format", format);
            o.put("path", path);
            o.put("addedAt", addedAt);
            o.put("chapterCount", chapterCount);
            o.put("charCount", charCount);
            o.put("lastChapterId", lastChapterId);
            o.put("lastChapterIndex", lastChapterIndex);
            o.put("lastSentence", lastSentence);
            o.put("fontSp", fontSp);
            o.put("rate", rate);
            o.put("pitch", pitch);
            o.put("voiceName", voiceName);
            o.put("enginePkg", enginePkg);
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Each missing or mistyped key falls back to the same default the field declares (format TXT,
     * fontSp 17, rate and pitch 1.0, strings empty), so entries saved without a key still load.
     * Rate and pitch are read with optDouble and narrowed back to float.
     */
    public static Book fromJson(JSONObject o) {
        Book b = new Book();
        b.id = o.optString("id", "");
        b.title = o.optString("title", "");
        b.author = o.optString("author", "");
        b.format = o.optString("format", FORMAT_TXT);
        b.path = o.optString("path", "");
        b.addedAt = o.optLong("addedAt", 0L);
        b.chapterCount = o.optInt("chapterCount", 0);
        b.charCount = o.optInt("charCount", 0);
        b.lastChapterId = o.optString("lastChapterId", "");
        b.lastChapterIndex = o.optInt("lastChapterIndex", 0);
        b.lastSentence = o.optInt("lastSentence", 0);
        b.fontSp = o.optInt("fontSp", 17);
        b.rate = (float) o.optDouble("rate", 1.0);
        b.pitch = (float) o.optDouble("pitch", 1.0);
        b.voiceName = o.optString("voiceName", "");
        b.enginePkg = o.optString("enginePkg", "");
        return b;
    }

    /** 书籍文件是否还在。 */
    public boolean fileExists() {
        // Returns false for an empty path as well as for a missing or non-regular file;
        // BookLibrary.remove uses the same empty-path check before deleting.
        return path != null && path.length() > 0 && new File(path).isFile();
    }
}
