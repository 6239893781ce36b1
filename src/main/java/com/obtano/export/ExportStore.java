/*
 * Manages one book's export directory of chapter WAV files and keeps an in-memory map from chapter
 * id to finished file. scan rebuilds that map from disk: it drops leftover temp files and invalid
 * WAVs, then resolves each file name prefix to a chapter id. commit turns rendered part files into
 * the final chapter file, moving or copying it into place, and registers it in the map. outputs,
 * writeMeta and writePlaylist read only that map, so scan or commit must run first for them to see
 * anything. Methods that touch the map synchronize on the instance.
 */
package com.obtano.export;

import android.content.Context;
import android.os.Build;

import com.obtano.model.Book;
import com.obtano.model.Chapter;
import com.obtano.util.Io;
import com.obtano.util.SafeName;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportStore {
    private final Context context;
    private final String bookId;
    private final File dir;
    /**
     * Filled only by scan and commit. Keys are chapter ids and values are validated WAV files.
     */
    private final Map<String, File> completedCache = new HashMap<String, File>();
    /**
     * Counts valid WAVs whose name prefix did not resolve to a chapter. They are included only in
     * completedCountLoose.
     */
    private int looseCount;

    public ExportStore(Context context, String bookId) {
        this.context = context.getApplicationContext();
        // A null id shares a single "unknown" directory.
        this.bookId = bookId == null ? "unknown" : bookId;
        this.dir = new File(baseDir(this.context), this.bookId);
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when it is
     * missing or cannot be created. The result of the fallback mkdirs is not checked.
     */
    public static File baseDir(Context context) {
        File external = context.getExternalFilesDir(null);
        if (external != null && (external.isDirectory() || external.mkdirs())) {
            File out = new File(external, "export");
            if (out.isDirectory() || out.mkdirs()) return out;
        }
        File internal = new File(context.getFilesDir(), "export");
        internal.mkdirs();
        return internal;
    }

    public File dir() {
        return dir;
    }

    public String dirPath() {
        return dir.getAbsolutePath();
    }

    public void prepare(List<Chapter> chapters) {
        scan(true, chapters);
    }

    public void prepare() {
        scan(true, null);
    }

    public synchronized void scan(boolean cleanupInvalid) {
        scan(cleanupInvalid, null);
    }

    /**
     * Clears the map first, so a file removed from disk since the last scan disappears from it.
     * Temp files left by an interrupted run, and WAVs rejected by WavTool.isValid, are deleted
     * only when cleanupInvalid is true.
     */
    public synchronized void scan(boolean cleanupInvalid, List<Chapter> chapters) {
        if (!dir.exists()) dir.mkdirs();
        completedCache.clear();
        looseCount = 0;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".tmp")) {
                if (cleanupInvalid) Io.deleteQuietly(file);
                continue;
            }
            if (!name.endsWith(".wav")) continue;
            if (!WavTool.isValid(file)) {
                if (cleanupInvalid) Io.deleteQuietly(file);
                continue;
            }
            int split = name.indexOf('_');
            // For example, "0003_Intro.wav" gives "0003", and "abc.wav" gives "abc". Because the
            // check is split > 0, a name that starts with an underscore falls back to the whole
            // name without ".wav".
            String prefix = split > 0 ? name.substring(0, split) : name.substring(0, name.length() - 4);
            String id = chapterIdOfPrefix(prefix, chapters);
            if (id != null) completedCache.put(id, file);
            else looseCount++;
        }
    }

    // A prefix is either a chapter id or a 1-based chapter number.
    private static String chapterIdOfPrefix(String prefix, List<Chapter> chapters) {
        if (prefix == null || prefix.length() == 0) return null;
        if (chapters != null) {
            for (int i = 0; i < chapters.size(); i++) if (prefix.equals(chapters.get(i).id)) return prefix;
        }
        boolean digits = true;
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (c < '0' || c > '9') {
                digits = false;
                break;
            }
        }
        // A non-numeric prefix is accepted as an id even when no chapter in the list matches, so
        // such a file counts as completed rather than loose.
        if (!digits) return prefix;
        // Without a chapter list a number cannot be mapped to an id, so the file is counted as
        // loose.
        if (chapters == null) return null;
        int n;
        try {
            n = Integer.parseInt(prefix);
        } catch (NumberFormatException e) {
            // Reached for digit strings too long to fit in an int.
            return null;
        }
        for (int i = 0; i < chapters.size(); i++) {
            Chapter c = chapters.get(i);
            // For example, prefix "0003" parses to 3 and matches the chapter whose index is 2,
            // reversing the numbering used by fileNameFor.
            if (c.index + 1 == n) return c.id;
        }
        return null;
    }

    public synchronized String completedLabel(String chapterId) {
        File file = completedCache.get(chapterId);
        // Returns null, not an empty string, for a chapter that is not completed, so callers can
        // tell "not done" apart from "file vanished".
        return file == null ? null : sizeLabel(file);
    }

    public static String sizeLabel(File file) {
        if (file == null || !file.isFile()) return "";
        WavTool.Info info = WavTool.probe(file);
        return WavTool.humanSize(file.length()) + " / " + WavTool.humanDuration(info.millis());
    }

    public synchronized boolean isCompleted(String chapterId) {
        return completedCache.containsKey(chapterId);
    }

    public synchronized File completedFile(String chapterId) {
        return completedCache.get(chapterId);
    }

    public synchronized List<String> completedIds() {
        return new ArrayList<String>(completedCache.keySet());
    }

    public synchronized int completedCount() {
        return completedCache.size();
    }

    public synchronized int completedCountLoose() {
        return completedCache.size() + looseCount;
    }

    /**
     * Deletes only .wav and .tmp files, leaving meta.json and the playlist in place. Each length
     * is read before deletion, so the return value counts every matched file.
     */
    public synchronized long clearAudio() {
        long deleted = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".wav") || name.endsWith(".tmp")) {
                    deleted += file.length();
                    Io.deleteQuietly(file);
                }
            }
        }
        completedCache.clear();
        looseCount = 0;
        return deleted;
    }

    public synchronized boolean deleteChapter(String chapterId) {
        File file = completedCache.get(chapterId);
        if (file == null) return false;
        boolean removed = Io.deleteQuietly(file);
        // The entry is removed from the map whether or not the delete succeeded.
        completedCache.remove(chapterId);
        return removed;
    }

    public File finalFile(Chapter chapter) {
        return new File(dir, fileNameFor(chapter));
    }

    public static String fileNameFor(Chapter chapter) {
        // Zero-pads the 1-based number, so index 2 gives "0003_<title>.wav". scan later parses
        // that number back to a chapter id, and sorting by name keeps chapter order.
        return String.format(Locale.US, "%04d_%s.wav", chapter.index + 1, SafeName.file(chapter.title, 40));
    }

    public File partFile(String chapterId, int index) {
        // Ends in .tmp so scan treats parts as leftovers and never as chapters.
        return new File(dir, chapterId + ".p" + index + ".tmp");
    }

    public File mergeTmp(String chapterId) {
        return new File(dir, chapterId + ".merge.tmp");
    }

    /**
     * Returns the final file, or null after removing any partial output. A single part is moved
     * into place directly; several parts are merged into the merge temp file first.
     */
    public synchronized File commit(File[] parts, Chapter chapter) {
        File target = finalFile(chapter);
        File whole;
        if (parts.length == 1) {
            whole = parts[0];
        } else {
            whole = mergeTmp(chapter.id);
            // Removes a stale merge output from an earlier attempt before merging.
            Io.deleteQuietly(whole);
            if (!WavTool.merge(parts, whole)) {
                Io.deleteQuietly(whole);
                return null;
            }
        }
        if (!WavTool.isValid(whole)) {
            Io.deleteQuietly(whole);
            return null;
        }
        // The existing target is removed first because File.renameTo does not reliably replace an
        // existing file on every platform.
        if (target.exists()) Io.deleteQuietly(target);
        Io.ensureParent(target);
        boolean moved = whole.renameTo(target);
        // When the rename fails, for example across file systems, the code falls back to copying
        // and then validates the copy.
        if (!moved) {
            try {
                Io.copyFile(whole, target);
                moved = WavTool.isValid(target);
                Io.deleteQuietly(whole);
            } catch (Exception e) {
                moved = false;
            }
        }
        // Part files are cleaned up only after a merge; a single part was itself renamed or
        // copied.
        if (parts.length > 1) {
            for (File part : parts) Io.deleteQuietly(part);
            Io.deleteQuietly(mergeTmp(chapter.id));
        }
        // The target is validated again before it is registered, so the map never points at a
        // broken file written here.
        if (moved && WavTool.isValid(target)) {
            completedCache.put(chapter.id, target);
            return target;
        }
        Io.deleteQuietly(target);
        return null;
    }

    public static final class Output {
        public final Chapter chapter;
        public final File file;

        Output(Chapter chapter, File file) {
            this.chapter = chapter;
            this.file = file;
        }
    }

    /**
     * Keeps the caller's chapter order and skips chapters whose cached file no longer exists on
     * disk.
     */
    public synchronized List<Output> outputs(List<Chapter> chapters) {
        List<Output> outputs = new ArrayList<Output>();
        if (chapters == null) return outputs;
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            File file = completedCache.get(chapter.id);
            if (file != null && file.isFile()) outputs.add(new Output(chapter, file));
        }
        return outputs;
    }

    public synchronized List<File> wavFiles() {
        List<File> files = new ArrayList<File>();
        File[] listed = dir.listFiles();
        if (listed == null) return files;
        for (File file : listed) if (file.isFile() && file.getName().endsWith(".wav")) files.add(file);
        // Sorts by path, which follows chapter order for files named by fileNameFor.
        Collections.sort(files);
        return files;
    }

    /**
     * Counts every regular file, including meta.json and the playlist, and reads the directory
     * without the instance lock.
     */
    public long totalBytes() {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) if (file.isFile()) total += file.length();
        }
        return total;
    }

    /**
     * The "index" field is the chapter's position in the list, not chapter.index. Any exception
     * discards the update silently.
     */
    public synchronized void writeMeta(Book book, List<Chapter> chapters, String engineLabel) {
        try {
            JSONObject root = new JSONObject();
            root.put("bookId", book.id);
            root.put("title", book.title);
            root.put("author", book.author == null ? "" : book.author);
            root.put("format", book.format);
            root.put("engine", engineLabel == null ? "" : engineLabel);
            root.put("updatedAt", System.currentTimeMillis());
            root.put("androidSdk", Build.VERSION.SDK_INT);
            JSONArray array = new JSONArray();
            for (int i = 0; i < chapters.size(); i++) {
                Chapter chapter = chapters.get(i);
                JSONObject item = new JSONObject();
                item.put("index", i);
                item.put("id", chapter.id);
                item.put("title", chapter.title);
                item.put("chars", chapter.length());
                File file = completedCache.get(chapter.id);
                item.put("done", file != null);
                if (file != null) {
                    item.put("file", file.getName());
                    item.put("bytes", file.length());
                    WavTool.Info info = WavTool.probe(file);
                    item.put("millis", info.millis());
                    item.put("wav", info.describe());
                }
                array.put(item);
            }
            root.put("chapters", array);
            // Writes to a temp name and then renames it, so a failed write leaves the previous
            // meta.json untouched.
            Io.writeString(new File(dir, "meta.json.tmp"), root.toString());
            File metaJson = new File(dir, "meta.json");
            if (metaJson.exists()) metaJson.delete();
            new File(dir, "meta.json.tmp").renameTo(metaJson);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists only chapters whose cached file still exists, using absolute paths. The duration is
     * given in whole seconds, truncated.
     */
    public synchronized void writePlaylist(Book book, List<Chapter> chapters) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            File file = completedCache.get(chapter.id);
            if (file == null || !file.isFile()) continue;
            WavTool.Info info = WavTool.probe(file);
            playlist.append("#EXTINF:").append(info.millis() / 1000).append(',')
                    .append(chapter.title.replace(",", " ")).append('\n')
                    .append(file.getAbsolutePath()).append('\n');
        }
        try {
            Io.writeString(new File(dir, SafeName.file(book.title, 40) + ".m3u"), playlist.toString());
        } catch (Exception ignored) {
        }
    }
}
