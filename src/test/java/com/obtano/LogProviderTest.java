package com.obtano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.obtano.export.ExportStore;
import com.obtano.util.Io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;

/** J15: another app reads export and log files through com.obtano.diag, read-only. */
public class LogProviderTest extends HostedCase {

    private void refused(Uri uri, String mode) {
        try {
            Io.close(app.getContentResolver().openFileDescriptor(uri, mode));
            fail("opened " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void servesExportFilesReadOnlyAndRefusesBadPaths() throws Exception {
        ExportStore store = new ExportStore(app, "book1");
        store.prepare();
        File wav = new File(store.dir(), "0001_一.wav");
        Io.writeString(wav, "RIFF-ish");
        Uri uri = LogProvider.uriFor(app, wav);
        assertEquals("content://com.obtano.diag/export/book1/0001_%E4%B8%80.wav", uri.toString());

        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("0001_一.wav", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(8, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertEquals("RIFF-ish", new String(Io.readAll(in), "UTF-8"));
        in.close();
        assertEquals("audio/x-wav", app.getContentResolver().getType(uri));
        // Two segments find the book folder by the file name.
        in = app.getContentResolver().openInputStream(Uri.parse("content://com.obtano.diag/export/0001_%E4%B8%80.wav"));
        in.close();

        refused(uri, "w");
        refused(uri, "rw");
        refused(Uri.parse("content://com.obtano.diag/export/../0001_%E4%B8%80.wav"), "r");
        refused(Uri.parse("content://com.obtano.diag/other/book1/0001_%E4%B8%80.wav"), "r");
        refused(Uri.parse("content://com.obtano.diag/export/book1/x/0001_%E4%B8%80.wav"), "r");
        assertNull(app.getContentResolver().query(Uri.parse("content://com.obtano.diag/export/book1/.."), null, null, null, null));
    }
}
