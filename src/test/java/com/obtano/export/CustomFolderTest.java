/*
 * Drives the custom-folder flow end to end through the export page's settings sheet. The test
 * turns on public copies, picks a document tree through the system picker and exports two
 * chapters. It then checks that the WAVs land in the picked folder and in the Music and Download
 * media collections. Copy-now runs next and rewrites a deleted copy, and clearing resets the
 * stored tree URI. The steps share one page and reopen the settings sheet between stages, so their
 * order matters.
 */
package com.obtano.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.ui.ExportActivity;
import com.obtano.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J9: the custom folder (pick, copy after each export, copy now, clear) and the public copies. */
public class CustomFolderTest extends HostedCase {

    /**
     * Reads every row of a MediaStore collection and keeps the display names whose relative path
     * starts with the given prefix, so subfolders under it count too. The names come back sorted
     * so they can be compared with a fixed expected list whatever order the query returns.
     */
    private List<String> mediaNames(android.net.Uri collection, String relativePath) {
        List<String> names = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        while (c.moveToNext()) if (c.getString(1).startsWith(relativePath)) names.add(c.getString(0));
        c.close();
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void aPickedFolderGetsEachExportAndCopiesOnDemandAndPublicCopiesAppear() throws Exception {
        Book book = importBook(txt("夜航.txt", twoChapters(), "UTF-8"));
        final ExportActivity page = exportPage(book.id);
        more(page, R.id.row_settings);
        Dialog sheet = latestDialog();
        sheet.findViewById(R.id.row_sync).performClick();
        // Turns on the public copies that the MediaStore checks after the export expect to find.
        assertTrue(Settings.syncPublic(app));

        sheet.findViewById(R.id.row_customdir).performClick();
        pick(app.getString(R.string.custom_dir_pick));
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Answers the tree picker as the system would, with the persistable read and write grants,
        // so the page can store and reuse the picked tree.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Host.pickedTree())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The sheet and the where-it-goes dialog must both show the name of the picked tree once
        // the result is handled.
        assertEquals("替身存储", text(sheet, R.id.tv_customdir));
        more(page, R.id.row_where);
        assertTrue(text(latestDialog(), R.id.tv_where_custom).contains("替身存储"));

        exportChecked(page);
        // The picked tree is backed by the storage directory under the test's temporary root, and
        // each book's copies go into a subfolder named after its title.
        File folder = new File(tmp.getRoot(), "storage/夜航");
        // Output names are a four-digit chapter number, an underscore and the chapter title, for
        // example 0001_第一章 开始.wav for the first chapter.
        List<String> expected = Arrays.asList("0001_第一章 开始.wav", "0002_第二章 结束.wav");
        String[] copied = folder.list();
        Arrays.sort(copied);
        assertEquals(expected, Arrays.asList(copied));
        assertEquals(expected, mediaNames(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/ObtaNo/夜航"));
        assertEquals(expected, mediaNames(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/ObtaNo/夜航"));

        // 立刻搬过去 writes the copies again, replacing what is there.
        Host.waitUntil("the outputs list", 5000, new Host.Condition() {
            @Override public boolean met() {
                return ((ListView) page.findViewById(R.id.list_outputs)).getAdapter().getCount() == 2;
            }
        });
        // Deleting one copy before copy-now proves that the copy rewrites files rather than only
        // adding new ones. Waiting for both outputs first makes sure the export has finished
        // before the folder is touched.
        new File(folder, "0001_第一章 开始.wav").delete();
        more(page, R.id.row_settings);
        latestDialog().findViewById(R.id.row_customdir).performClick();
        pick(app.getString(R.string.custom_dir_copy_now));
        Host.waitUntil("the copy", 10000, new Host.Condition() {
            @Override public boolean met() { return "已搬运 2/2 个文件".equals(ShadowToast.getTextOfLatestToast()); }
        });
        copied = folder.list();
        Arrays.sort(copied);
        assertEquals(expected, Arrays.asList(copied));
        // Equal lengths show that the copy carries the whole file that is in the book's export
        // directory.
        assertEquals(new File(new ExportStore(app, book.id).dir(), "0001_第一章 开始.wav").length(),
                new File(folder, "0001_第一章 开始.wav").length());

        more(page, R.id.row_settings);
        sheet = latestDialog();
        sheet.findViewById(R.id.row_customdir).performClick();
        pick(app.getString(R.string.custom_dir_clear));
        // Clearing leaves an empty tree URI in settings and switches the sheet's label to the none
        // text.
        assertEquals("", Settings.customTreeUri(app));
        assertEquals(app.getString(R.string.custom_dir_none), text(sheet, R.id.tv_customdir));
    }
}
