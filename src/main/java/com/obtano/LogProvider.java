/*
 * Serves log and export files to other apps as read-only content URIs. resolve is the single path
 * from a URI to a File, and it rejects bad segments and any first segment other than export.
 * openFile and query both go through it. A URI with one segment maps into the diagnostics root. A
 * URI with two segments searches the export subdirectories by name, and a URI with three names the
 * subdirectory directly. uriFor builds the three-segment form from a file on disk. The directories
 * are recomputed on every call from getContext, so the provider keeps no state.
 */
package com.obtano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.obtano.export.ExportStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * 把日志文件和导出文件以 content:// URI 的形式只读地交给其他应用读取。
 *
 * <p>两个开放目录：</p>
 * <ul>
 *   <li>诊断根 {@code <files>/Documents/diag}（外部存储不可用时退回内部 files 目录）</li>
 *   <li>导出根 {@code ExportStore.baseDir()}</li>
 * </ul>
 *
 * <p>URI 形态：</p>
 * <ul>
 *   <li>{@code content://com.obtano.diag/<name>} → 诊断根</li>
 *   <li>{@code content://com.obtano.diag/export/<name>} → 在 export 根下各子目录里按文件名查找</li>
 *   <li>{@code content://com.obtano.diag/export/<bookDir>/<name>} → export 下指定子目录</li>
 * </ul>
 *
 * <p>支持 {@code openFile}（只读）和 {@code query}（文件名/大小）；{@code insert}/{@code delete}/{@code update}
 * 一律拒绝。</p>
 *
 * <p>安全：路径段做白名单（不含 {@code /}、{@code \}、{@code .}、{@code ..}）+ 目录白名单
 * （只有诊断根 / export 子目录），防路径穿越，外部 URI 拿不到任意文件。</p>
 */
public class LogProvider extends ContentProvider {

    /** Provider authority，跟 AndroidManifest 里的 android:authorities 保持一致。 */
    public static final String AUTHORITY = "com.obtano.diag";
    /** export 目录在 URI 路径里的固定段名。 */
    private static final String EXPORT_SEGMENT = "export";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * 把落盘文件映射成它对外的 content:// URI：固定为 {@code export/<父目录名>/<文件名>}。
     * 不是普通文件、或没有父目录/祖父目录时返回 null。
     */
    public static Uri uriFor(Context context, File file) {
        if (context == null || file == null || !file.isFile()) return null;
        File dir = file.getParentFile();
        // 父目录或祖父目录不存在时不拼 URI
        if (dir == null || dir.getParentFile() == null) return null;
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY);
        b.appendPath(EXPORT_SEGMENT).appendPath(dir.getName()).appendPath(file.getName());
        return b.build();
    }

    /** 诊断根目录：{files}/Documents/diag。 */
    private File baseDir() {
        Context ctx = getContext();
        if (ctx == null) return null;
        // The fallback runs in order: external Documents, then the external files root, then
        // internal storage. The diag directory itself is not created here.
        File docs = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (docs == null) docs = ctx.getExternalFilesDir(null);
        if (docs == null) docs = ctx.getFilesDir();
        return new File(docs, "diag");
    }

    /** 导出根目录，即 ExportStore.baseDir()。 */
    private File exportDir() {
        Context ctx = getContext();
        if (ctx == null) return null;
        return ExportStore.baseDir(ctx);
    }

    /**
     * 把 URI 路径解析成落盘文件，并做目录 + 文件名白名单校验——防路径穿越。
     * 1 级在诊断根下找；2 级在 export 根下各子目录里按文件名找；3 级在给定的 export 子目录下找。
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        if (uri == null) throw new FileNotFoundException("empty uri");
        List<String> segs = uri.getPathSegments();
        // Paths with four or more segments, such as export/a/b/c.txt, are rejected before any disk
        // access.
        if (segs == null || segs.isEmpty() || segs.size() > 3) {
            throw new FileNotFoundException("bad path");
        }
        // 文件名是最后一段，白名单：不允许 /、\、.、..
        String name = segs.get(segs.size() - 1);
        // The file name is validated before any directory is chosen, so a bad name never triggers
        // listFiles.
        if (isBadSegment(name)) throw new FileNotFoundException("bad name: " + name);

        File dir;
        if (segs.size() == 1) {
            // 诊断根
            dir = baseDir();
        } else {
            // 第一段必须是 export 段，防止别的段混进来改语义
            if (!EXPORT_SEGMENT.equals(segs.get(0))) {
                throw new FileNotFoundException("bad dir: " + segs.get(0));
            }
            File exp = exportDir();
            if (exp == null) throw new FileNotFoundException("no export dir");
            // Given export/bookA/ch1.wav, the directory is <exportRoot>/bookA, and bookA passes
            // the same segment check as the name.
            if (segs.size() == 3) {
                // 明确给了子目录（书的文件夹），直接拼出目录，省掉一次 listFiles
                String subDir = segs.get(1);
                if (isBadSegment(subDir)) throw new FileNotFoundException("bad bookId: " + subDir);
                dir = new File(exp, subDir);
            } else {
                // 只给两段：找文件名落在哪个子目录就用哪个
                dir = findDir(exp, name);
                if (dir == null) throw new FileNotFoundException("missing: " + name);
            }
        }
        // This is reached with null only in the one-segment case, when there is no context.
        if (dir == null) throw new FileNotFoundException("no dir");
        File file = new File(dir, name);
        // isFile rejects both missing paths and directories, so a URI can never open a directory.
        if (!file.isFile()) throw new FileNotFoundException("missing: " + name);
        return file;
    }

    /** 路径段白名单：非空、不含分隔符、不是 . 或 ..。 */
    private static boolean isBadSegment(String s) {
        // Only the exact strings "." and ".." are refused, so a name like ch1.wav passes. Without
        // separators, a segment cannot reach outside its directory.
        return s == null || s.length() == 0
                || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0
                || s.equals(".") || s.equals("..");
    }

    /** 在导出根目录下的每个子目录里找一个文件名匹配的名字，返回对应子目录（找不到返回 null）。 */
    private static File findDir(File exportRoot, String name) {
        // listFiles returns null when the root is missing, is not a directory, or cannot be read.
        File[] kids = exportRoot.listFiles();
        if (kids == null) return null;
        for (int i = 0; i < kids.length; i++) {
            if (kids[i].isDirectory() && new File(kids[i], name).isFile()) {
                return kids[i];
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode containing w, such as "w", "rw", "rwt" or "wa", fails. A null mode or "r"
        // continues.
        if (mode != null && (mode.contains("w") || mode.contains("W"))) {
            throw new FileNotFoundException("read only");
        }
        File file = resolve(uri);
        // The descriptor is always read-only, whatever mode was passed.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * 最小 query 支持，让分享等系统路径拿到文件名和大小。
     * projection 为空时给 OpenableColumns 的两项；否则逐列填对应真值，未知列留空。
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            // A null projection falls back to the two OpenableColumns fields, and otherwise the
            // caller's column names are used as given.
            MatrixCursor c = new MatrixCursor(
                    projection == null
                            ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                            : projection);
            // The row has the same width as the column list, and columns other than name and size
            // stay null.
            Object[] row = new Object[projection == null ? 2 : projection.length];
            if (projection == null) {
                row[0] = file.getName();
                row[1] = file.length();
            } else {
                for (int i = 0; i < projection.length; i++) {
                    if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                    else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
                }
            }
            c.addRow(row);
            return c;
        } catch (FileNotFoundException e) {
            // An unresolvable URI yields a null cursor rather than an exception.
            return null;
        }
    }

    /** 按后缀给出 audio/x-wav、text/markdown 或 text/plain。 */
    @Override
    public String getType(Uri uri) {
        // The type depends only on the last segment's suffix and does not check that the file
        // exists. ch1.wav gives audio/x-wav, while a null URI or CH1.WAV falls to text/plain,
        // because endsWith is case-sensitive.
        String seg = uri != null ? uri.getLastPathSegment() : null;
        if (seg == null) seg = "";
        if (seg.endsWith(".wav")) return "audio/x-wav";
        if (seg.endsWith(".md")) return "text/markdown";
        return "text/plain";
    }

    // 只读 provider：不允许写/增/删
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read only"); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read only"); }
}
