package com.obtano;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtano.export.ExportQueue;
import com.obtano.export.ExportState;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.ui.ChapterAdapter;
import com.obtano.ui.ExportActivity;
import com.obtano.ui.FloatingWindow;
import com.obtano.ui.MainActivity;
import com.obtano.ui.Sheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app as the host starts it: App from the manifest, the stand-ins installed, helpers for user steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedCase {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;

    @Before
    public void installHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Host.install(tmp.newFolder("storage"));
        // Each test is a new process: the floating window's singleton must not keep an old context.
        ReflectionHelpers.setStaticField(FloatingWindow.class, "instance", null);
    }

    // ---- book files ----

    protected File file(String name, byte[] bytes) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream os = new FileOutputStream(f);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
        return f;
    }

    protected File txt(String name, String text, String charset) throws IOException {
        return file(name, text.getBytes(charset));
    }

    /** A minimal EPUB: container.xml, an OPF with title and author, one XHTML per chapter, named with a plus sign. */
    protected File epub(String name, String title, String author, String... chapters) throws IOException {
        File f = new File(tmp.getRoot(), name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        try {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder();
            for (int i = 0; i < chapters.length; i++) {
                manifest.append("<item id=\"c").append(i).append("\" href=\"c+").append(i).append(".xhtml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                put(zip, "OEBPS/c+" + i + ".xhtml", "<html><head><title>第" + (i + 1) + "章</title></head><body><p>"
                        + chapters[i] + "</p></body></html>");
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package><metadata><dc:title>" + title
                    + "</dc:title><dc:creator>" + author + "</dc:creator></metadata><manifest>" + manifest
                    + "</manifest><spine>" + spine + "</spine></package>");
        } finally {
            zip.close();
        }
        return f;
    }

    private static void put(ZipOutputStream zip, String path, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Taps 开始导出, confirms and waits for the run. */
    protected static void exportChecked(ExportActivity page) {
        page.findViewById(R.id.btn_start).performClick();
        confirm();
        waitForExports();
    }

    /** Waits until the export queue has run dry. */
    protected static void waitForExports() {
        Host.waitUntil("the export run", 60000, new Host.Condition() {
            @Override public boolean met() {
                return !ExportState.running && ExportQueue.running() == null && !ExportQueue.hasPending();
            }
        });
    }

    /** Two short chapters, enough for every export flow. */
    protected static String twoChapters() {
        return "第一章 开始\n天色已晚，他推开了门。外面下着雨。\n第二章 结束\n雨停了，街上很安静。他回家了。\n";
    }

    // ---- the shelf ----

    protected MainActivity openShelf() {
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump();
        return shelf;
    }

    /** Taps 导入, answers the picker with the file and waits until the import is over. */
    protected void pickBook(final MainActivity shelf, File f) {
        shelf.findViewById(R.id.btn_import).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(shelf).getNextStartedActivityForResult();
        assertNotNull("a file picker was asked for", picker);
        shadowOf(shelf).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.waitUntil("the import", 20000, new Host.Condition() {
            @Override public boolean met() {
                return shelf.findViewById(R.id.import_bar).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Imports through the shelf and returns the library's record of it. */
    protected Book importBook(File f) {
        pickBook(openShelf(), f);
        return new BookLibrary(app).get(0);
    }

    // ---- the export page ----

    protected ExportActivity exportPage(String bookId) {
        final ExportActivity a = Robolectric.buildActivity(ExportActivity.class,
                new Intent(app, ExportActivity.class).putExtra("bookId", bookId)).setup().get();
        Host.waitUntil("the chapter list", 10000, new Host.Condition() {
            @Override public boolean met() {
                return ((ListView) a.findViewById(R.id.list_chapters)).getAdapter().getCount() > 0;
            }
        });
        return a;
    }

    protected static ChapterAdapter chapters(ExportActivity page) {
        return (ChapterAdapter) ((ListView) page.findViewById(R.id.list_chapters)).getAdapter();
    }

    /** Opens 更多 and taps one of its rows. */
    protected static void more(ExportActivity page, int rowId) {
        page.findViewById(R.id.btn_more).performClick();
        latestDialog().findViewById(rowId).performClick();
        Host.pump();
    }

    // ---- sheets and dialogs ----

    protected static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is showing", d);
        return d;
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The text of the latest report dialog (ExportActivity.showReport). */
    protected static String reportText() {
        ScrollView sv = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return ((TextView) sv.getChildAt(0)).getText().toString();
    }

    /** Taps the row with this title (or tag) in the latest Sheet.list. */
    protected static void pick(String rowTitle) {
        ListView lv = (ListView) latestDialog().findViewById(R.id.sheet_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Sheet.Row row = (Sheet.Row) lv.getAdapter().getItem(i);
            if (row.title.equals(rowTitle) || rowTitle.equals(row.tag)) {
                lv.performItemClick(null, i, i);
                Host.pump();
                return;
            }
        }
        throw new AssertionError("no row " + rowTitle);
    }

    /** Taps the confirm button of the latest Sheet.confirm. */
    protected static void confirm() {
        latestDialog().findViewById(R.id.sheet_ok).performClick();
        Host.pump();
    }
}
