/*
 * Imports a three-chapter text and writes exported audio for its first chapter. It then drives the
 * export page's chapter list through the select menu, the long-press chapter actions and the
 * done/pending filter chips. All steps share one page and one checked set, so each expected set
 * follows from the step before it. The second test checks one chapter on one book, finishes the
 * page, and reopens both books to show that the checked set is kept per book id.
 */
package com.obtano.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obtano.HostedCase;
import com.obtano.R;
import com.obtano.export.ExportStore;
import com.obtano.host.Host;
import com.obtano.model.Book;
import com.obtano.util.WavToolTest;

import java.io.File;

import org.junit.Test;

/** J5: the export page's chapter list, filters, select menu, chapter actions and remembered selection. */
public class ExportPageTest extends HostedCase {

    /**
     * Three heading lines, each followed by one body line, so the imported book has three chapters
     * and the list three rows.
     */
    private static final String THREE = "第一章 一\n甲乙丙丁。\n第二章 二\n戊己庚辛。\n第三章 三\n壬癸子丑。\n";

    /**
     * Calls the list's long-click listener directly, with a null view and the position as both
     * position and id. It then pumps so the action menu the listener opens exists before pick
     * runs.
     */
    private static void longPress(ExportActivity page, int position) {
        ListView list = (ListView) page.findViewById(R.id.list_chapters);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Host.pump();
    }

    @Test
    public void chaptersFiltersSelectMenuAndChapterActions() throws Exception {
        Book book = importBook(txt("三章.txt", THREE, "UTF-8"));
        ExportStore store = new ExportStore(app, book.id);
        store.prepare();
        // One second of audio (32000 bytes at 16000 Hz, mono, 16 bit) under the first chapter's
        // file name. This makes chapter 0 the only done chapter, which is why chapters 1 and 2
        // start checked.
        WavToolTest.wav(new File(store.dir(), "0001_一.wav"), 1, 16000, 1, 16, 32000);
        ExportActivity page = exportPage(book.id);
        ChapterAdapter list = chapters(page);
        assertEquals(3, list.getCount());
        // Nothing saved yet: the chapters without output are checked.
        assertArrayEquals(new int[]{1, 2}, list.checkedIndices());

        // Each menu choice applies to the previous result: all gives 3, invert of all gives 0,
        // only done gives {0}, only pending gives {1, 2}, and clear gives 0.
        page.findViewById(R.id.btn_select_menu).performClick();
        pick(app.getString(R.string.select_all));
        assertEquals(3, list.checkedCount());
        page.findViewById(R.id.btn_select_menu).performClick();
        pick(app.getString(R.string.invert_sel));
        assertEquals(0, list.checkedCount());
        page.findViewById(R.id.btn_select_menu).performClick();
        pick(app.getString(R.string.only_done));
        assertArrayEquals(new int[]{0}, list.checkedIndices());
        page.findViewById(R.id.btn_select_menu).performClick();
        pick(app.getString(R.string.only_pending));
        assertArrayEquals(new int[]{1, 2}, list.checkedIndices());
        page.findViewById(R.id.btn_select_menu).performClick();
        pick("清空勾选");
        assertEquals(0, list.checkedCount());

        // Starting from nothing checked, only-this-chapter on row 2 checks {2} and
        // from-here-onward on row 1 gives {1, 2}. Deleting row 0's audio removes its WAV.
        longPress(page, 2);
        pick("只导出这一章");
        assertArrayEquals(new int[]{2}, list.checkedIndices());
        longPress(page, 1);
        pick("从这里开始往后选");
        assertArrayEquals(new int[]{1, 2}, list.checkedIndices());
        longPress(page, 0);
        pick("删除这一章已导出的音频");
        assertFalse(new File(store.dir(), "0001_一.wav").exists());

        // With the WAV deleted no chapter is done, so the done chip shows no rows while the
        // pending chip shows all three.
        page.findViewById(R.id.filter_ch_done).performClick();
        assertEquals(0, list.getCount());
        // Tapping the lit chip again clears the filter.
        page.findViewById(R.id.filter_ch_done).performClick();
        assertEquals(3, list.getCount());
        assertFalse(page.findViewById(R.id.filter_ch_done).isSelected());
        assertFalse(page.findViewById(R.id.filter_ch_pending).isSelected());
        page.findViewById(R.id.filter_ch_pending).performClick();
        assertEquals(3, list.getCount());
        assertTrue(page.findViewById(R.id.filter_ch_pending).isSelected());
    }

    @Test
    public void theSelectionIsRememberedPerBook() throws Exception {
        Book first = importBook(txt("甲.txt", THREE, "UTF-8"));
        Book second = importBook(txt("乙.txt", THREE.replace("甲", "子"), "UTF-8"));
        ExportActivity page = exportPage(first.id);
        longPress(page, 1);
        pick("只导出这一章");
        page.finish();

        // A fresh page for the first book restores its single checked chapter. The second book has
        // no saved choice and no output, so every chapter is checked.
        assertArrayEquals(new int[]{1}, chapters(exportPage(first.id)).checkedIndices());
        assertArrayEquals(new int[]{0, 1, 2}, chapters(exportPage(second.id)).checkedIndices());
    }
}
