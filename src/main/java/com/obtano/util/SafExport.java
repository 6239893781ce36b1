/*
 * Copies exported WAV files into a folder tree that the user picked through the system folder
 * picker (Storage Access Framework). requestTree opens the picker; handleResult keeps read/write
 * permission on the picked tree and saves it in Settings; clear gives it back. publishAll makes
 * (or reuses) a sub-folder named after the book in that tree and writes a copy of each file into
 * it, replacing a file of the same name, through DocumentsContract.
 */
package com.obtano.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * 自定义导出目录（SAF 目录树）。
 */
public final class SafExport {
    private SafExport() {
    }

    /** ExportActivity.onActivityResult 认的请求码。 */
    public static final int REQ_TREE = 3002;

    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /** 打开系统的目录选择器。 */
    public static void requestTree(Activity a) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            a.startActivityForResult(i, REQ_TREE);
        } catch (Exception e) {
            AppLog.w("SafExport", "打不开目录选择器：" + e.getMessage());
            Toast.makeText(a, "这台机器没有系统目录选择器", Toast.LENGTH_LONG).show();
        }
    }

    /** 记下选中的目录并长期持有读写权限；返回目录名，没拿到可用目录返回 null。 */
    public static String handleResult(Context ctx, Intent data) {
        Uri tree = data == null ? null : data.getData();
        if (tree == null) return null;
        try {
            ctx.getContentResolver().takePersistableUriPermission(tree, RW);
        } catch (Exception e) {
            AppLog.w("SafExport", "拿不到目录的长期权限：" + e.getMessage());
            return null;
        }
        String docId = DocumentsContract.getTreeDocumentId(tree);
        String name = queryName(ctx.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(tree, docId));
        // Without a name from the provider, the tail of the document id ("primary:Music/Books") is used.
        if (name == null) name = docId.substring(Math.max(docId.lastIndexOf('/'), docId.lastIndexOf(':')) + 1);
        Settings.setCustomTree(ctx, tree.toString(), name);
        AppLog.i("SafExport", "自定义目录 → " + name + " " + tree);
        return name;
    }

    /** 交还权限并清掉设置。 */
    public static void clear(Context ctx) {
        Uri tree = treeUri(ctx);
        if (tree != null) {
            try {
                ctx.getContentResolver().releasePersistableUriPermission(tree, RW);
            } catch (Exception ignored) {
                // Already gone, e.g. after the user revoked it in system settings.
            }
        }
        Settings.setCustomTree(ctx, "", "");
    }

    /** 已保存的目录树 Uri，没设置返回 null。 */
    public static Uri treeUri(Context ctx) {
        String s = Settings.customTreeUri(ctx);
        return s.length() == 0 ? null : Uri.parse(s);
    }

    /** 复制到 tree/<书名>/ 下，返回成功复制的个数。 */
    public static int publishAll(Context ctx, Uri tree, String title, List<File> files) {
        ContentResolver cr = ctx.getContentResolver();
        int copied = 0;
        try {
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            String folderName = SafeName.file(title, 40);
            Uri folder = findChild(cr, tree, rootId, folderName);
            if (folder == null) {
                folder = DocumentsContract.createDocument(cr,
                        DocumentsContract.buildDocumentUriUsingTree(tree, rootId),
                        DocumentsContract.Document.MIME_TYPE_DIR, folderName);
            }
            if (folder == null) return 0;
            String folderId = DocumentsContract.getDocumentId(folder);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                OutputStream os = null;
                try {
                    Uri doc = findChild(cr, tree, folderId, f.getName());
                    if (doc == null) doc = DocumentsContract.createDocument(cr, folder, "audio/x-wav", f.getName());
                    if (doc == null) continue;
                    // "wt" truncates a file that is already there.
                    os = cr.openOutputStream(doc, "wt");
                    if (os == null) continue;
                    Io.copyFileToStream(f, os);
                    copied++;
                } catch (Exception e) {
                    AppLog.w("SafExport", "复制到自定义目录失败 " + f.getName() + "：" + e.getMessage());
                } finally {
                    Io.close(os);
                }
            }
        } catch (Exception e) {
            AppLog.w("SafExport", "自定义目录不可用：" + e.getMessage());
        }
        return copied;
    }

    /** 在 parentId 的直接子项里按显示名找，找到返回其 Uri。 */
    private static Uri findChild(ContentResolver cr, Uri tree, String parentId, String name) {
        Cursor c = query(cr, DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        if (c == null) return null;
        try {
            while (c.moveToNext()) {
                if (name.equals(c.getString(1))) return DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0));
            }
            return null;
        } finally {
            c.close();
        }
    }

    /** From Android 8 on, DocumentsProvider answers only the Bundle form of query. */
    private static Cursor query(ContentResolver cr, Uri uri, String[] projection) {
        if (Build.VERSION.SDK_INT >= 26) return cr.query(uri, projection, null, null);
        return cr.query(uri, projection, null, null, null);
    }

    private static String queryName(ContentResolver cr, Uri doc) {
        Cursor c = null;
        try {
            c = query(cr, doc, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }
}
