/*
 * Keeps the whole book index in an in-memory list, loaded once from library/books.json under the
 * app's files dir, and rewrites the entire file after each add, update or remove. List order is
 * shelf order, with new books at index 0, and id lookups are linear scans. A Book obtained from
 * get, all or findById is the stored object itself, so callers that change it must call update or
 * save for the change to reach disk.
 */
package com.obtano.model;

import android.content.Context;

import com.obtano.util.Io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书库的元数据索引（JSON 文件 filesDir/library/books.json）。
 *
 * 全量读入内存 + 每次变更写回。
 */
public class BookLibrary {

    private final File indexFile;
    private final List<Book> books = new ArrayList<>();

    public BookLibrary(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "library");
        if (!dir.exists()) dir.mkdirs();
        indexFile = new File(dir, "books.json");
        load();
    }

    /** 书籍文件目录 filesDir/books（不存在自动建）。 */
    public static File booksDir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "books");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Entries that are not JSON objects are skipped. Any read or parse error empties the list
     * rather than keeping a half-loaded one, and a missing file simply means an empty library.
     */
    private void load() {
        books.clear();
        if (!indexFile.isFile()) return;
        try {
            JSONArray arr = new JSONArray(Io.readString(indexFile, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) books.add(Book.fromJson(o));
            }
        } catch (Exception ignored) {
            books.clear();  // 索引坏了就当空库
        }
    }

    /** 写回 JSON 索引（先写 .tmp 再改名，防半截文件）。 */
    public void save() {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < books.size(); i++) arr.put(books.get(i).toJson());
        try {
            // Writes to a sibling temp file and then moves it over the index. Write failures are
            // swallowed, which leaves memory and disk out of step until the next successful save.
            File tmp = new File(indexFile.getParentFile(), "books.json.tmp");
            Io.writeString(tmp, arr.toString());
            if (indexFile.exists()) indexFile.delete();
            tmp.renameTo(indexFile);
        } catch (Exception ignored) {
        }
    }

    public int size() { return books.size(); }

    public Book get(int i) { return books.get(i); }

    public List<Book> all() { return books; }

    public int indexOfId(String id) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    public Book findById(String id) {
        int i = indexOfId(id);
        return i < 0 ? null : books.get(i);
    }

    /** 新书插到书架首位并保存。 */
    public void add(Book b) {
        books.add(0, b);
        save();
    }

    /** 原地替换同 id 的条目并保存（忽略不存在的）。 */
    public void update(Book b) {
        int i = indexOfId(b.id);
        if (i >= 0) {
            books.set(i, b);
            save();
        }
    }

    /** 删除并尝试删对应书文件。 */
    public void remove(String id) {
        int i = indexOfId(id);
        if (i < 0) return;
        // The entry leaves memory before its file is deleted, and save runs whether or not that
        // deletion succeeds.
        Book b = books.remove(i);
        if (b.path != null && b.path.length() > 0) Io.deleteQuietly(new File(b.path));
        save();
    }
}
