/*
 * Copies an exported audio file into shared storage so the user and other apps can reach it, once
 * under the Music folder and once under Download, each in a ObtaNo subfolder named after the
 * cleaned storeName. publish always tries both targets through publishTo, which uses the
 * MediaStore insert, write and unpend sequence on API 29 and above, or a direct file copy into the
 * public directory on older systems. The two attempts do not depend on each other, and the
 * returned value is a content URI string on newer systems but an absolute file path on older ones.
 */
package com.obtano.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/**
 * 把导出的 wav 同时登记到系统公共目录：Music/ObtaNo + Download/ObtaNo。
 *
 * 两路各自独立尝试，优先返回 Music 路的结果；全部失败返回 null。
 *   · Android 10+ (API 29)：MediaStore.Audio.Media.EXTERNAL_CONTENT_URI（Music/ObtaNo）
 *                          + MediaStore.Downloads.EXTERNAL_CONTENT_URI（Download/ObtaNo）。
 *   · Android 9- (API ≤28)：公共目录 File 直写（Environment.getExternalStoragePublicDirectory），
 *                          需 WRITE_EXTERNAL_STORAGE。
 */
public final class MediaStorePublisher {
    private MediaStorePublisher() {
    }

    /** 应用公共目录子文件夹名（写到 Music/ 与 Download/ 下） */
    public static final String APP_DIR = "ObtaNo";

    /** API ≤ 28 需要运行时 WRITE_EXTERNAL_STORAGE；调用方据此决定是否先申请权限 */
    public static boolean needsLegacyPermission() {
        // The threshold matches the branch in publishTo, which uses direct file paths only below
        // API 29.
        return Build.VERSION.SDK_INT <= 28;
    }

    /**
     * 把 src 登记到两个公共位置：Music/ObtaNo/<目录名> 与 Download/ObtaNo/<目录名>。
     * 目录名 = storeName 经 SafeName.file 清洗（最长 40）；文件名沿用 src 的原名。
     * 返回其中任一成功的可显示路径（优先 Music）；都失败返回 null。
     */
    public static String publish(Context ctx, File src, String storeName) {
        String musicPath = publishTo(ctx, src, storeName, Environment.DIRECTORY_MUSIC, true);
        // Download is attempted even when Music succeeded, so on success both copies normally
        // exist.
        String downloadPath = publishTo(ctx, src, storeName, Environment.DIRECTORY_DOWNLOADS, false);
        // 优先 Music；Music 失败回退 Download 路径
        return musicPath != null ? musicPath : downloadPath;
    }

    /** 给用户看的说明串（两路可读路径） */
    public static String publicDirHint(String storeName) {
        // Uses the same SafeName.file limit of 40 as publishTo, so the hint names the folder that
        // is actually written.
        String safeName = SafeName.file(storeName, 40);
        return Environment.DIRECTORY_MUSIC + "/" + APP_DIR + "/" + safeName
                + " 与 " + Environment.DIRECTORY_DOWNLOADS + "/" + APP_DIR + "/" + safeName;
    }

    /** 按公共目录名拼出给用户看的可读路径前缀 */
    public static String relPath(String dirName, String storeName) {
        return dirName + "/" + APP_DIR + "/" + SafeName.file(storeName, 40);
    }

    /**
     * 登记到单个公共位置（Music 或 Download），asAudio=true 用 Audio 集合，
     * false 用 Downloads 集合。成功返回可显示路径，src 不是文件或失败返回 null。
     */
    private static String publishTo(Context ctx, File src, String storeName, String dirName, boolean asAudio) {
        // Checked for each target, so a missing source makes both attempts return null and publish
        // returns null.
        if (src == null || !src.isFile()) return null;
        String safeName = SafeName.file(storeName, 40);
        if (Build.VERSION.SDK_INT >= 29) {
            return publishViaMediaStore(ctx, src, safeName, dirName, asAudio);
        }
        return publishViaLegacyFile(src, safeName, dirName);
    }

    /** API 29+ MediaStore 路径：ContentResolver.insert + openOutputStream，再 clear is_pending。
     * @param asAudio true → MediaStore.Audio 集合；false → Downloads 集合。 */
    private static String publishViaMediaStore(Context ctx, File src, String safeName, String dirName, boolean asAudio) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/" + APP_DIR + "/" + safeName);
        // IS_PENDING=1 keeps the row hidden from other apps while bytes are still being written;
        // it is cleared only after the copy completes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri;
        if (asAudio) {
            // TITLE is the file name without its last extension, so chapter1.wav becomes chapter1.
            values.put(MediaStore.Audio.Media.TITLE, stripExt(src.getName()));
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
            uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        }
        Uri row = null;
        OutputStream os = null;
        try {
            row = ctx.getContentResolver().insert(uri, values);
            // insert can return null without throwing; no row was created then, so there is
            // nothing to delete.
            if (row == null) return null;
            os = ctx.getContentResolver().openOutputStream(row);
            if (os == null) {
                safeDelete(ctx, row);
                return null;
            }
            Io.copyFileToStream(src, os);
            os.flush();
            // Closed here so the data is committed before the pending flag is cleared, and set to
            // null so the finally does not close it a second time.
            Io.close(os);
            os = null;
            // 写完 clear is_pending，条目才对其它应用可见；更新失败按失败处理（走下方 catch 删除）
            ContentValues clear = new ContentValues();
            clear.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(row, clear, null, null);
            // The returned string is the row's content URI, not a file path.
            return row.toString();
        } catch (Exception e) {
            // 失败时删掉已插入的条目，避免留下半文件
            if (row != null) safeDelete(ctx, row);
            return null;
        } finally {
            Io.close(os);
        }
    }

    private static void safeDelete(Context ctx, Uri row) {
        if (row == null) return;
        try {
            ctx.getContentResolver().delete(row, null, null);
        } catch (Exception ignored) {
        }
    }

    /** API ≤28 公共目录直写。dirName=Music或Download。 */
    private static String publishViaLegacyFile(File src, String safeName, String dirName) {
        try {
            File root = new File(Environment.getExternalStoragePublicDirectory(dirName), APP_DIR);
            File dir = new File(root, safeName);
            // An existing folder is reused; if a missing one cannot be created, no copy is
            // attempted.
            if (!dir.exists() && !dir.mkdirs()) return null;
            File dst = new File(dir, src.getName());
            // A file of the same name is overwritten, since copyFile opens it with a new
            // FileOutputStream.
            Io.copyFile(src, dst);
            return dst.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves names that begin with a dot, such as .wav, unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
