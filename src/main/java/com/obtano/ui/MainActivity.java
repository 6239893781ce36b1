/*
 * Runs the bookshelf screen: it lists books from BookLibrary, imports a picked TXT/EPUB file on a
 * background thread, and opens per-book actions such as export, rename, audio cleanup and delete.
 * onCreate wires the views and shows a one-time notice if an export was interrupted. Each onResume
 * clears the parser cache and calls reload, which rebuilds the library and adapter and starts a
 * thread that counts each book's exported chapters and bytes. The import and scan threads never
 * touch views; they post their results through the main-looper handler, and the importing flag
 * blocks a second import until the first posts back.
 */
package com.obtano.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.R;
import com.obtano.export.ExportQueue;
import com.obtano.export.ExportState;
import com.obtano.export.ExportStore;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.parse.BookParser;
import com.obtano.util.AppLog;
import com.obtano.util.Fingerprint;
import com.obtano.util.Io;
import com.obtano.util.SafeName;
import com.obtano.util.UriHelper;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页：书架。
 *
 * 点 [导入] → 系统文件选择器 → 选 txt/epub 导入书库。
 * 点书弹出操作菜单（导出 WAV / 重命名 / 清理已导出音频 / 删除）。
 */
public class MainActivity extends Activity {

    /**
     * Request code passed to the picker and checked in onActivityResult; a result carrying any
     * other code is ignored.
     */
    private static final int REQ_PICK = 1001;

    /**
     * Replaced by a fresh instance on every reload, so click handlers read whatever list is
     * current when they run, and list positions index straight into it.
     */
    private BookLibrary library;
    private BookAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar importBar;
    /**
     * Set when an import starts and cleared only in the runnable posted after the import thread
     * ends, whether it succeeded or failed, so pickFile refuses to open a second picker meanwhile.
     */
    private volatile boolean importing;
    /**
     * Bound to the main looper so the scan and import threads can hand UI updates back to the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        AppLog.init(this);
        setContentView(R.layout.activity_main);
        listView = findViewById(R.id.list_books);
        emptyView = findViewById(R.id.empty_view);
        importBar = findViewById(R.id.import_bar);
        TextView btnImport = findViewById(R.id.btn_import);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Drops a click whose position is past the current library size, for example one
                // that arrives just after a reload shrank the list.
                if (library == null || pos >= library.size()) return;
                showActions(library.get(pos));
            }
        });
        listView.setEmptyView(emptyView);
        // Called from onCreate and not onResume, so the interrupted-export notice is checked once
        // per activity creation.
        maybeReportInterrupted();
    }

    /** 上次导出被系统中断后，告诉用户并引导放开电池优化。 */
    private void maybeReportInterrupted() {
        try {
            if (!ExportState.wasInterrupted) return;
            // The flag is cleared before the message is built, so the notice will not repeat even
            // if building or showing the dialog throws below.
            ExportState.wasInterrupted = false;
            // 记下中断时的信息，下面要用
            final boolean needsManualStart = ExportState.interruptedNeedsManualStart;
            ExportState.interruptedNeedsManualStart = false;  // 读取后清了
            final String title = ExportState.interruptedTitle;
            final String bookId = ExportState.interruptedBook;
            StringBuilder msg = new StringBuilder();
            if (title != null && title.length() > 0) {
                msg.append("《").append(title).append("》");
                // Progress is shown only when both numbers are positive; with done=12 and total=40
                // the text reads 12/40 chapters.
                if (ExportState.interruptedDone > 0 && ExportState.interruptedTotal > 0) {
                    msg.append("上次跑到 ").append(ExportState.interruptedDone).append('/')
                       .append(ExportState.interruptedTotal).append(" 章");
                }
                msg.append("，被系统中断了。\n\n");
            } else {
                msg.append("上次的导出被系统中断了。\n\n");
            }
            msg.append("已经完成的章节都还在，接着跑会自动跳过，不会重复合成。\n\n");
            if (needsManualStart) {
                msg.append("现在它停在队列里等你启动 —— 点下面的「去接着导出」即可。\n\n");
            }
            msg.append("想彻底避免：菜单 → 后台运行设置，把电池优化和后台限制放开；");
            msg.append("另外保持「悬浮进度窗」开着，就能随时看到进度。");
            AppLog.i("MainActivity", "提示用户上次导出被中断，需要手动启动=" + needsManualStart);

            // 如果用户上次有积的队列没跑完，问一句并能直接跑
            if (needsManualStart && bookId != null && bookId.length() > 0
                    && !ExportState.running && ExportQueue.hasPending()) {
                // The resume dialog appears only when a manual start was flagged, a book id is
                // known, no export is running and ExportQueue still has pending work; in every
                // other case the code falls through to a plain acknowledgement dialog with the
                // same text.
                Sheet.confirm(this,
                        "导出中断了，去接着导出",
                        msg.toString(),
                        "去接着导出",
                        false,
                        new Runnable() {
                            @Override public void run() {
                                try {
                                    // The remembered book id goes to ExportActivity as the bookId
                                    // extra, the same key showActions uses.
                                    startActivity(new Intent(MainActivity.this, ExportActivity.class)
                                            .putExtra("bookId", bookId));
                                } catch (Throwable t) {
                                    AppLog.e("MainActivity", "跳导出页失败", t);
                                    Toast.makeText(MainActivity.this, "打不开导出页，已记入日志", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                // Returning here keeps the plain acknowledgement dialog below from also appearing.
                return;
            }
            Sheet.confirm(this, "上次导出被中断了", msg.toString(),
                    getString(R.string.ok), false, null);
        } catch (Throwable t) {
            // Any failure in this optional notice is logged and swallowed, so onCreate still
            // completes.
            AppLog.e("MainActivity", "中断提示弹失败", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回到书架清掉解析缓存
        BookParser.invalidate();
        // The parser cache has just been cleared, so books changed while away are parsed again
        // when next opened; reload then re-reads the library from storage.
        reload();
    }

    /**
     * Rebuilds the library, adapter and empty-view state from scratch and starts a new scan thread
     * on every call; export counts arrive later through setExportStats.
     */
    private void reload() {
        library = new BookLibrary(this);
        adapter = new BookAdapter(this, library.all());
        listView.setAdapter(adapter);
        emptyView.setVisibility(library.size() == 0 ? View.VISIBLE : View.GONE);
        // 后台扫每本书的导出目录：统计已导出章数和占用
        scanExportedCounts();
    }

    /**
     * 异步扫描每本书的导出目录，统计已完成章数 + 占用字节，不占主线程。
     */
    private void scanExportedCounts() {
        // The ids are copied on the main thread so the scan thread never reads the library field,
        // which a later reload may replace.
        final List<String> ids = new ArrayList<String>();
        List<Book> all = library.all();
        for (int i = 0; i < all.size(); i++) ids.add(all.get(i).id);
        new Thread(new Runnable() {
            @Override public void run() {
                final Map<String, Integer> counts = new HashMap<String, Integer>();
                final Map<String, Long> bytes = new HashMap<String, Long>();
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    ExportStore store = new ExportStore(MainActivity.this, id);
                    // A new ExportStore is built and scanned for each id, so the counts reflect
                    // the disk at scan time and not any cached state.
                    store.scan(false);
                    counts.put(id, store.completedCountLoose());
                    bytes.put(id, store.totalBytes());
                }
                // The adapter field is read when the posted runnable runs, so the stats go to
                // whichever adapter is current at that moment.
                main.post(new Runnable() {
                    @Override public void run() {
                        if (adapter != null) adapter.setExportStats(counts, bytes);
                    }
                });
            }
        }, "scan-exported").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 must match the checks in onOptionsItemSelected; the order argument puts
        // the queue first and About last.
        menu.add(0, MENU_QUEUE, 0, R.string.menu_export_queue);
        menu.add(0, 2, 1, R.string.menu_storage);
        menu.add(0, MENU_DIAG, 2, R.string.menu_diagnostics);
        menu.add(0, 1, 3, R.string.menu_about);
        return true;
    }

    private static final int MENU_QUEUE = 3;
    private static final int MENU_DIAG = 4;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids 1 and 2 are compared as literals while 3 and 4 use the constants below; all four
        // must stay in step with onCreateOptionsMenu.
        if (id == 1) { showAbout(); return true; }
        if (id == 2) { showOutputDir(); return true; }
        if (id == MENU_QUEUE) {
            startActivity(new Intent(this, ExportActivity.class));
            return true;
        }
        if (id == MENU_DIAG) {
            startActivity(new Intent(this, DiagnosticsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAbout() {
        Sheet.confirm(this, getString(R.string.app_name), getString(R.string.about_text),
                getString(R.string.ok), false, null);
    }

    private void showOutputDir() {
        // Runs on the main thread and walks only one level of subfolders under the base directory,
        // summing .wav files; a plain file at the top level returns null from listFiles and is
        // skipped. With two book folders holding 3 and 2 WAVs, files ends at 5.
        File dir = ExportStore.baseDir(this);
        long total = 0; int files = 0;
        File[] bookDirs = dir.listFiles();
        if (bookDirs != null) for (int i = 0; i < bookDirs.length; i++) {
            File[] kids = bookDirs[i].listFiles();
            if (kids == null) continue;
            for (int j = 0; j < kids.length; j++) {
                if (kids[j].getName().endsWith(".wav")) { total += kids[j].length(); files++; }
            }
        }
        String s = dir.getAbsolutePath() + "\n\n已生成 " + files + " 个 WAV，占用 " + WavTool.humanSize(total)
                + "\n\n提示：Android 11+ 其它 App 读不到这个目录，需要在导出页勾选「同步到公共音乐目录」。";
        Sheet.confirm(this, "导出目录", s, getString(R.string.ok), false, null);
    }

    // ====== 导入 ======
    private void pickFile() {
        // Without this check a second picker result could start a parallel import thread.
        if (importing) { toast("正在导入，请稍候"); return; }
        // ACTION_GET_CONTENT 带 OPENABLE 类别，直接把选中的 content:// Uri 还回来；我们读流导入内部存储。
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"text/plain", "application/epub+zip", "application/octet-stream", "text/markdown", "application/zip"});
        try {
            // The chooser is started for a result under REQ_PICK; if no activity can handle the
            // intent, startActivityForResult throws and the user gets a toast.
            startActivityForResult(Intent.createChooser(intent, "选择 TXT / EPUB"), REQ_PICK);
        } catch (Exception e) {
            toast("没有找到文件选择器：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancellation, other request codes and a missing Intent or Uri all end here silently.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        doImport(uri);
    }

    private void doImport(final Uri uri) {
        // The flag and the progress bar are set on the main thread before the worker starts, so a
        // quick second tap is already blocked.
        importing = true;
        importBar.setVisibility(View.VISIBLE);
        AppLog.i("MainActivity", "开始导入 " + uri.toString());
        new Thread(new Runnable() {
            @Override public void run() {
                File saved = null; Book book = null; String err = null;
                try {
                    // The display name feeds both the title (extension stripped, cut to 60 by
                    // SafeName.title) and the fingerprint.
                    String display = UriHelper.displayName(MainActivity.this, uri);
                    saved = UriHelper.importTo(MainActivity.this, uri, BookLibrary.booksDir(MainActivity.this));
                    String format = BookParser.formatOf(saved.getName());
                    String title = SafeName.title(stripExt(display), 60);
                    // The id comes from the display name, the saved copy's size and the title, so
                    // importing the same file again yields the same id and takes the overwrite
                    // branch below.
                    String bookId = Fingerprint.bookId(display, saved.length(), title);
                    // 解析一次统计章数，失败会抛异常
                    BookParser.Result pr = BookParser.parse(saved, format, title, bookId);
                    book = new Book();
                    book.id = bookId;
                    // A non-empty title from the parser wins over the one derived from the file
                    // name.
                    book.title = pr.title.length() > 0 ? pr.title : title;
                    book.author = pr.author;
                    book.format = pr.format;
                    book.path = saved.getAbsolutePath();
                    book.addedAt = System.currentTimeMillis();
                    book.chapterCount = pr.chapters.size();
                    book.charCount = pr.charCount();
                    // 若同 id 已存在 → 覆盖导入（保留阅读进度）
                    BookLibrary lib = new BookLibrary(MainActivity.this);
                    int dup = lib.indexOfId(bookId);
                    if (dup >= 0) {
                        Book old = lib.get(dup);
                        // The old copy is deleted only when its path differs from the new one, so
                        // an import that lands on the same path keeps its new file.
                        if (old.path != null && !old.path.equals(book.path)) Io.deleteQuietly(new File(old.path));
                        // Reading position and playback settings carry over to the re-imported
                        // book, matching the overwrite note above.
                        book.lastChapterIndex = old.lastChapterIndex;
                        book.lastChapterId = old.lastChapterId;
                        book.lastSentence = old.lastSentence;
                        book.fontSp = old.fontSp;
                        book.rate = old.rate;
                        book.enginePkg = old.enginePkg;
                        // The old record is removed before the new one is added, so the id appears
                        // only once in the library.
                        lib.remove(bookId);
                    }
                    lib.add(book);
                    AppLog.i("MainActivity", "导入成功《" + book.title + "》" + book.chapterCount + " 章 / " + book.charCount + " 字");
                } catch (Throwable t) {
                    // Falls back to the exception class name so the failure dialog is never left
                    // without text.
                    err = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                    AppLog.e("MainActivity", "导入失败", t);
                    // The saved copy is removed on any failure after it was written, including a
                    // parse error or a library write error.
                    if (saved != null) Io.deleteQuietly(saved);
                }
                final String fErr = err;
                final Book fBook = book;
                main.post(new Runnable() {
                    @Override public void run() {
                        // Runs for both outcomes, so the flag and the progress bar are always
                        // reset.
                        importing = false; importBar.setVisibility(View.GONE);
                        if (fErr != null) {
                            Sheet.confirm(MainActivity.this, "导入失败", fErr, getString(R.string.ok), true, null);
                        } else if (fBook != null) {
                            // Only a successful import refreshes the list; a failure leaves the
                            // shelf as it was.
                            reload();
                            toast("已导入：" + fBook.title + "（" + fBook.chapterCount + " 章）");
                        }
                    }
                });
            }
        }, "import-book").start();
    }

    // ====== 书籍操作菜单 ======
    private void showActions(final Book book) {
        // A record whose file is gone gets only a delete-record option instead of the action menu.
        if (!book.fileExists()) {
            Sheet.confirm(this, book.title,
                    "书籍文件已丢失，可能被系统清理了。删除这条记录？", "删除记录",
                    true, new Runnable() { @Override public void run() { library.remove(book.id); reload(); } });
            return;
        }
        // 本书的导出目录实际情况（先 scan 一次保证实时）
        final ExportStore store = new ExportStore(this, book.id);
        // Scanned here, not taken from the adapter, so the counts in the menu match the disk right
        // now.
        store.scan(false);
        final int exportedCount = store.completedCountLoose();
        final long exportedBytes = store.totalBytes();

        final List<Sheet.Row> rows = new ArrayList<Sheet.Row>();
        // Each row carries a string tag that the callback below compares; a tag changed here must
        // be changed there too.
        rows.add(new Sheet.Row(getString(R.string.open_export),
                "合成 WAV 到 App 目录" + (exportedCount > 0
                        ? "（已导出 " + exportedCount + " 章）" : ""),
                "export"));
        rows.add(new Sheet.Row(getString(R.string.rename_book), book.title, "rename"));
        rows.add(new Sheet.Row(getString(R.string.clean_audio),
                exportedCount > 0
                        ? ("当前占用 " + WavTool.humanSize(exportedBytes) + "，删了要重新合成")
                        : "这本书还没有导出音频", "clean"));
        rows.add(new Sheet.Row(getString(R.string.delete_book), "从书库移除", "delete"));

        StringBuilder sub = new StringBuilder();
        sub.append(book.format).append(" · ").append(book.chapterCount).append(" 章");
        if (book.author != null && book.author.length() > 0) sub.append(" · ").append(book.author);

        Sheet.list(this, book.title, sub.toString(), rows, -1, new Sheet.Callback() {
            @Override public void onSelected(int i, Sheet.Row row) {
                if ("export".equals(row.tag)) {
                    startActivity(new Intent(MainActivity.this, ExportActivity.class)
                            .putExtra("bookId", book.id));
                } else if ("rename".equals(row.tag)) {
                    showRename(book);
                } else if ("clean".equals(row.tag)) {
                    confirmCleanAudio(book);
                } else if ("delete".equals(row.tag)) {
                    confirmDelete(book);
                }
            }
        });
    }

    /**
     * The id is not changed, so export folders and the queue keep pointing at the same book; the
     * title is cut to 60 like on import.
     */
    private void showRename(final Book book) {
        final EditText input = new EditText(this);
        input.setText(book.title);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Padding values are raw pixels, not dp.
        input.setPadding(36, 24, 36, 12);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_book)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String newTitle = input.getText().toString().trim();
                        // Input that is only whitespace trims to empty and is rejected without
                        // closing the flow.
                        if (newTitle.length() == 0) { toast("名字不能为空"); return; }
                        book.title = SafeName.title(newTitle, 60);
                        library.update(book); reload();
                        AppLog.i("MainActivity", "重命名 → " + book.title);
                        toast(getString(R.string.toast_renamed));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show().setCanceledOnTouchOutside(true);
    }

    private void confirmCleanAudio(final Book book) {
        final ExportStore store = new ExportStore(this, book.id);
        store.scan(false);
        // Scanned again because files may have changed since the action menu was built; with
        // nothing exported, no dialog is shown.
        if (store.completedCountLoose() == 0) { toast("这本书还没有导出音频"); return; }
        Sheet.confirm(this, getString(R.string.clean_audio),
                "将删除《" + book.title + "》已导出的 " + store.completedCountLoose()
                        + " 个 WAV（" + WavTool.humanSize(store.totalBytes()) + "）。\n"
                        + "书籍本身和书库记录都保留，下次导出要重新合成。",
                "清理", true, new Runnable() {
                    @Override public void run() {
                        // clearAudio returns the bytes freed, which are used in the toast; reload
                        // then refreshes the per-book counts.
                        long freed = store.clearAudio(); reload();
                        toast(getString(R.string.toast_audio_cleaned, WavTool.humanSize(freed)));
                        AppLog.i("MainActivity", "清理《" + book.title + "》音频 " + WavTool.humanSize(freed));
                    }
                });
    }

    private void confirmDelete(final Book book) {
        Sheet.confirm(this, "删除 " + book.title, "删书库记录和已导入的副本，导出目录里的 WAV 保留。\n"
                        + "想连音频一起删，先点上一层的「清理已导出音频」。",
                getString(R.string.delete_book), true, new Runnable() {
                    // Only library.remove is called here; the dialog text says exported WAVs stay
                    // and points to the clean-audio action for them.
                    @Override public void run() { library.remove(book.id); reload(); toast(getString(R.string.toast_deleted, book.title)); }
                });
    }

    /**
     * A null name gives an empty string. Because only i > 0 counts, a name such as .txt is kept
     * whole, book.tar.txt becomes book.tar, and a name without a dot is returned unchanged.
     */
    private static String stripExt(String name) {
        if (name == null) return "";
        int i = name.lastIndexOf('.');
        return i > 0 ? name.substring(0, i) : name;
    }

    /**
     * Every message from this screen uses a short toast.
     */
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
