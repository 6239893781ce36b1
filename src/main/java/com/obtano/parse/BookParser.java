/*
 * Turns a book file into an ordered chapter list, using EpubParser for EPUB and TxtParser for
 * everything else, then numbers the chapters and fills in missing ids. The single most recent
 * Result is kept in two static fields keyed by book id, file size and modification time. Every
 * entry point is synchronized on the class, so the key and the result are read and replaced
 * together. Callers share the cached Result object, so changing its chapters changes what later
 * cache hits return.
 */
package com.obtano.parse;

import com.obtano.model.Book;
import com.obtano.model.Chapter;
import com.obtano.util.Fingerprint;
import com.obtano.util.SafeName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 统一的"打开书 → 得到章节列表"入口，含内存缓存（只缓存最近一本）。
 *
 * 缓存 key = 书籍 id + 文件大小 + 修改时间（书变了自动失效）。
 */
public final class BookParser {

    private BookParser() {
    }

    private static String cachedKey;
    private static Result cachedResult;

    /** 解析结果。 */
    public static final class Result {
        public String title = "";
        public String author = "";
        public String format = Book.FORMAT_TXT;          // TXT / EPUB
        public List<Chapter> chapters = new ArrayList<>();

        public int charCount() {
            return TxtParser.countChars(chapters);
        }

        /**
         * Both lookups scan linearly and return the first chapter with that id; they give null or
         * -1 when it is absent.
         */
        public Chapter byId(String id) {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).id.equals(id)) return chapters.get(i);
            }
            return null;
        }

        public int indexById(String id) {
            for (int i = 0; i < chapters.size(); i++) {
                if (chapters.get(i).id.equals(id)) return i;
            }
            return -1;
        }
    }

    /** 书籍格式（TXT / EPUB），由扩展名判断：epub 以外都算 TXT。 */
    public static String formatOf(String uriOrName) {
        String ext = Fingerprint.extOf(uriOrName);
        if (ext.equals("epub")) return Book.FORMAT_EPUB;
        return Book.FORMAT_TXT;
    }

    /**
     * 解析书架里的一本书。标题取书本记录的 title。
     * 同 key 命中内存缓存直接返回。
     */
    public static synchronized Result parse(Book b) throws IOException {
        return parse(new File(b.path), b.format, b.title, b.id);
    }

    /** 解析一个书籍文件。key 用书 id。 */
    public static synchronized Result parse(File bookFile, String format, String defaultTitle,
                                            String bookId) throws IOException {
        if (bookFile == null || !bookFile.isFile()) {
            throw new IOException("文件不存在: " + (bookFile == null ? "null" : bookFile.getAbsolutePath()));
        }
        // For book id 42 and a 1024-byte file modified at time 5000, the key is "42|1024|5000".
        // Rewriting the file changes its size or time and forces a reparse, while invalidate
        // clears the entry explicitly.
        String key = bookId + "|" + bookFile.length() + "|" + bookFile.lastModified();
        if (cachedResult != null && key.equals(cachedKey)) {
            return cachedResult;  // 内存命中，跳过重新解析
        }

        // An empty format falls back to the file extension, and any value other than EPUB is then
        // treated as TXT.
        String fmt = (format == null || format.length() == 0) ? formatOf(bookFile.getName()) : format;
        String base = stripExt(bookFile.getName());
        // A blank default title is replaced by the file name without its last extension; for
        // example, "novel.v2.txt" gives "novel.v2".
        String fallbackTitle = defaultTitle != null && defaultTitle.trim().length() > 0
                ? SafeName.title(defaultTitle, 60) : SafeName.title(base, 60);

        Result r = new Result();
        r.format = Book.FORMAT_EPUB.equals(fmt) ? Book.FORMAT_EPUB : Book.FORMAT_TXT;

        if (Book.FORMAT_EPUB.equals(r.format)) {
            EpubParser.Result er = EpubParser.parse(bookFile, fallbackTitle);
            r.title = er.title.length() > 0 ? er.title : fallbackTitle;
            r.author = er.author;
            r.chapters = er.chapters;
        } else {
            String ext = Fingerprint.extOf(bookFile.getName());
            boolean isMarkdown = ext.equals("md");
            List<Chapter> ch = TxtParser.parse(bookFile, fallbackTitle, isMarkdown);
            r.title = fallbackTitle;
            r.chapters = ch;
        }

        // Throwing here also leaves the previous cache entry in place.
        if (r.chapters.isEmpty()) {
            throw new IOException("没有解析出任何章节");
        }

        for (int i = 0; i < r.chapters.size(); i++) {
            Chapter c = r.chapters.get(i);
            c.index = i;
            // EpubParser already assigns ids, so this step fills ids only for chapters that arrive
            // without one.
            if (c.id == null || c.id.length() == 0) {
                c.id = Fingerprint.chapterId(r.title, c.title, c.text);
            }
        }

        cachedResult = r;
        cachedKey = key;
        return r;
    }

    /** 外部可主动失效缓存。 */
    public static synchronized void invalidate() {
        cachedResult = null;
        cachedKey = null;
    }

    private static String stripExt(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // With dot <= 0, names such as ".txt", or names with no dot at all, are kept unchanged.
        if (dot <= 0) return name;
        return name.substring(0, dot);
    }
}
