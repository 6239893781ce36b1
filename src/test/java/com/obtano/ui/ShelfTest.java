/*
 * Exercises the shelf activity from an empty start: the startup log lines, the four options-menu
 * entries, imports in several formats and encodings, and failed imports. It also covers the
 * per-book action sheet, with rename, audio cleanup and delete. After each action the library is
 * re-read through a new BookLibrary, so the checks see what was saved. A last test deletes a
 * book's file directly and expects the sheet to offer deleting the record.
 */
package com.obtano.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.export.ExportStore;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.util.AppLog;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start, J2 import, J3 book actions, J4 shelf menu. */
public class ShelfTest extends HostedCase {

    /**
     * True when AppLog.snapshot returns any entry for this text; the startup lines are checked
     * this way.
     */
    private static boolean logged(String text) {
        return !AppLog.snapshot(0, text).isEmpty();
    }

    @Test
    public void startLogsRecoversAndShowsTheEmptyShelf() {
        MainActivity shelf = openShelf();
        assertTrue(logged("进程启动"));
        assertTrue(logged("书库载入 0 本"));
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((ListView) shelf.findViewById(R.id.list_books)).getAdapter().getCount());
    }

    @Test
    public void shelfMenuOpensQueueStorageDiagnosticsAndAbout() {
        MainActivity shelf = openShelf();
        RoboMenu menu = new RoboMenu(shelf);
        shelf.onCreateOptionsMenu(menu);
        // clickMenuItem takes an item id, not a position. Id 3 opens the queue even though the
        // queue is the first item; id 2 opens the storage dialog, 4 diagnostics and 1 about.
        assertEquals(4, menu.size());
        assertEquals("导出队列", menu.getItem(0).getTitle().toString());

        shadowOf(shelf).clickMenuItem(3);
        Intent queue = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), queue.getComponent().getClassName());
        // The queue opens the export page with no bookId extra.
        assertNull(queue.getStringExtra("bookId"));

        shadowOf(shelf).clickMenuItem(2);
        assertEquals("导出目录", text(latestDialog(), R.id.sheet_title));
        assertTrue(text(latestDialog(), R.id.sheet_message).startsWith(ExportStore.baseDir(app).getAbsolutePath()));
        // The storage message starts with the export base path and counts the WAV files, of which
        // there are none yet.
        assertTrue(text(latestDialog(), R.id.sheet_message).contains("已生成 0 个 WAV"));

        shadowOf(shelf).clickMenuItem(4);
        assertEquals(DiagnosticsActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        shadowOf(shelf).clickMenuItem(1);
        assertEquals(app.getString(R.string.about_text), text(latestDialog(), R.id.sheet_message));
    }

    @Test
    public void importsTxtInGb18030AndUtf8MarkdownAndEpub() throws Exception {
        MainActivity shelf = openShelf();
        pickBook(shelf, txt("三国.txt", "第一回 宴桃园豪杰三结义\n话说天下大势。\n第二回 张翼德怒鞭督邮\n且说董卓。\n", "GB18030"));
        pickBook(shelf, txt("水浒.txt", "第一章 开篇\n洪太尉误走妖魔。\n第二章 下山\n王教头私走延安府。\n第三章 上山\n史大郎夜走华阴县。\n", "UTF-8"));
        pickBook(shelf, txt("notes.md", "# 概述\n这是说明。\n\n# 用法\n这样用。\n", "UTF-8"));
        pickBook(shelf, epub("red.epub", "红楼梦", "曹雪芹", "甄士隐梦幻识通灵。", "贾雨村风尘怀闺秀。"));

        // all() lists the newest import first: index 0 is the EPUB imported last, and index 3 is
        // the first import, the GB18030 text.
        List<Book> books = new BookLibrary(app).all();
        assertEquals(4, ((ListView) shelf.findViewById(R.id.list_books)).getAdapter().getCount());
        assertEquals("红楼梦", books.get(0).title);
        assertEquals("曹雪芹", books.get(0).author);
        assertEquals(Book.FORMAT_EPUB, books.get(0).format);
        // Chapter counts come from each format's headings: two EPUB chapters, two Markdown #
        // headings, three 第…章 lines and two 第…回 lines.
        assertEquals(2, books.get(0).chapterCount);
        assertEquals(2, books.get(1).chapterCount);
        assertEquals(3, books.get(2).chapterCount);
        assertEquals("三国", books.get(3).title);
        assertEquals(2, books.get(3).chapterCount);
        // The record points to a copy of the file that exists after import, and the toast names
        // the last book imported.
        assertTrue(new File(books.get(3).path).isFile());
        assertEquals("已导入：红楼梦（2 章）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyOrUnreadableFileEndsInTheImportFailedDialog() throws Exception {
        MainActivity shelf = openShelf();
        // An empty file and a missing file both end in the failure dialog, and neither leaves a
        // record or a file in the books folder.
        pickBook(shelf, file("空.txt", new byte[0]));
        assertEquals("导入失败", text(latestDialog(), R.id.sheet_title));
        assertEquals("文件是空的", text(latestDialog(), R.id.sheet_message));
        pickBook(shelf, new File(tmp.getRoot(), "不存在.txt"));
        assertEquals("导入失败", text(latestDialog(), R.id.sheet_title));
        assertEquals(0, new BookLibrary(app).size());
        assertEquals(0, BookLibrary.booksDir(app).list().length);
    }

    /**
     * Clicks the row with a null view, then pumps so the book's action sheet is showing before
     * pick runs.
     */
    private void tapBook(MainActivity shelf, int position) {
        ((ListView) shelf.findViewById(R.id.list_books)).performItemClick(null, position, position);
        Host.pump();
    }

    /**
     * Opens the first book's action sheet, picks rename, types into the alert's EditText, and
     * confirms. It then pumps so the new title is saved before the library is read.
     */
    private void rename(MainActivity shelf, String name) {
        tapBook(shelf, 0);
        pick(app.getString(R.string.rename_book));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText(name);
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public void renameRefusesAnEmptyNameThenCleansAudioAndDeletes() throws Exception {
        MainActivity shelf = openShelf();
        pickBook(shelf, txt("旧名.txt", twoChapters(), "UTF-8"));
        Book book = new BookLibrary(app).get(0);

        // The action sheet's list is tall enough for every two-line row, so none is cut off.
        tapBook(shelf, 0);
        ListView actions = (ListView) latestDialog().findViewById(R.id.sheet_list);
        // Each row is measured at most 1080 px wide with an unspecified height (spec 0), so it
        // takes its full two-line height. The list's set height must be at least the sum of these
        // heights.
        int rowsHeight = 0;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            View row = actions.getAdapter().getView(i, null, actions);
            row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), 0);
            rowsHeight += row.getMeasuredHeight();
        }
        assertTrue(actions.getLayoutParams().height + " < " + rowsHeight, actions.getLayoutParams().height >= rowsHeight);
        latestDialog().dismiss();
        // No rows is an empty list, not a crash.
        Sheet.list(shelf, "空", null, null, -1, null);
        assertEquals(0, ((ListView) latestDialog().findViewById(R.id.sheet_list)).getAdapter().getCount());
        latestDialog().dismiss();

        // A blank name is refused with a toast, and the title stays the one taken from the file
        // name. A newline inside a name becomes a space.
        rename(shelf, "   ");
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("旧名", new BookLibrary(app).get(0).title);
        rename(shelf, "新名\n字");
        assertEquals("新名 字", new BookLibrary(app).get(0).title);

        // One second of audio under the first chapter's export name. Cleaning audio removes this
        // file but keeps the imported book file.
        File wav = new File(new ExportStore(app, book.id).dir(), "0001_第一章 开始.wav");
        com.obtano.util.WavToolTest.wav(wav, 1, 16000, 1, 16, 32000);
        tapBook(shelf, 0);
        pick(app.getString(R.string.clean_audio));
        confirm();
        assertFalse(wav.exists());
        assertTrue(new File(book.path).isFile());

        // Deleting the book removes both the record and the copied file.
        tapBook(shelf, 0);
        pick(app.getString(R.string.delete_book));
        confirm();
        assertEquals(0, new BookLibrary(app).size());
        assertFalse(new File(book.path).exists());
    }

    @Test
    public void aBookWhoseFileIsGoneOffersToDeleteTheRecord() throws Exception {
        MainActivity shelf = openShelf();
        pickBook(shelf, txt("丢了.txt", twoChapters(), "UTF-8"));
        assertTrue(new File(new BookLibrary(app).get(0).path).delete());
        tapBook(shelf, 0);
        // With the file gone, tapping the book shows a sheet whose confirm button offers to delete
        // the record. Confirming leaves the shelf empty.
        assertEquals("删除记录", text(latestDialog(), R.id.sheet_ok));
        confirm();
        assertEquals(0, new BookLibrary(app).size());
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.empty_view).getVisibility());
    }
}
