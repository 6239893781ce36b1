/*
 * Reads what the file picker hands back. displayName asks the document's provider for its
 * OpenableColumns.DISPLAY_NAME and falls back to the Uri's last path segment. importTo copies the
 * document's bytes into a folder under a safe version of that name, keeping the extension that
 * BookParser.formatOf reads; an unreadable Uri throws, and a half-written copy is removed.
 */
package com.obtano.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选中文档的名字与导入。
 */
public final class UriHelper {
    private UriHelper() {
    }

    /** 文档显示名：优先 provider 给的 DISPLAY_NAME，其次 Uri 最后一段。 */
    public static String displayName(Context ctx, Uri uri) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                String name = c.getString(0);
                if (name.length() > 0) return name;
            }
        } catch (Exception ignored) {
            // file:// Uris and providers without query support land here.
        } finally {
            if (c != null) c.close();
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /** 把文档字节复制到 dir 下（名字清洗过、保留扩展名），返回新文件。读不了就抛。 */
    public static File importTo(Context ctx, Uri uri, File dir) throws IOException {
        String name = displayName(ctx, uri);
        String ext = Fingerprint.extOf(name);
        String base = ext.length() > 0 ? name.substring(0, name.length() - ext.length() - 1) : name;
        File target = new File(dir, SafeName.file(base, 80) + (ext.length() > 0 ? "." + ext : ""));
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("读不到所选文件：" + uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            Io.copy(in, out);
        } catch (IOException e) {
            Io.close(out);
            Io.deleteQuietly(target);
            throw e;
        } finally {
            Io.close(out);
            Io.close(in);
        }
        return target;
    }
}
