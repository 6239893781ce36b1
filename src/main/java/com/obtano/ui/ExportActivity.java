/*
 * Runs the export screen for a book's text-to-speech audio. With a non-empty bookId extra, it
 * parses the book on a worker thread, scans an ExportStore of finished WAV files, and lets the
 * user check chapters, tune synthesis settings and queue an ExportJob. Without that extra it shows
 * the shared job queue instead. Run progress is read from static ExportState fields, so while a
 * run is active renderState is polled every 500 ms on the main looper, and polling stops once it
 * is not. Background parsing, rescans and folder copies hand their results back through postSafe,
 * and playback of finished files goes through the shared AudioPlayer, whose listener this activity
 * sets in bindPlayback and clears in onDestroy.
 */
package com.obtano.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.LogProvider;
import com.obtano.R;
import com.obtano.export.ExportJob;
import com.obtano.export.ExportQueue;
import com.obtano.export.ExportSelfTest;
import com.obtano.export.ExportState;
import com.obtano.export.ExportStore;
import com.obtano.model.Book;
import com.obtano.model.BookLibrary;
import com.obtano.model.Chapter;
import com.obtano.parse.BookParser;
import com.obtano.player.AudioPlayer;
import com.obtano.tts.TtsCatalog;
import com.obtano.tts.TtsPreview;
import com.obtano.util.AppLog;
import com.obtano.util.MediaStorePublisher;
import com.obtano.util.SafExport;
import com.obtano.util.Settings;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 导出页。
 *
 * <p>带 bookId 进来时：显示这本书的章节列表、成品列表和导出状态条，卡住了点开看原因。
 *
 * <p>不带 bookId 进来时：队列页，列出正在跑的和排队的任务，可以停止或取消。</p>
 */
public class ExportActivity extends Activity {

    /**
     * Request code passed to requestPermissions for the legacy storage permission;
     * onRequestPermissionsResult only reacts to this value.
     */
    private static final int REQ_STORAGE = 2001;

    /**
     * Per-book index of finished outputs. It stays null until loadAsync succeeds, which is why
     * almost every reader checks it for null and falls back to zero counts or empty lists.
     */
    private ExportStore store;
    /**
     * Main-looper handler shared by the poller and postSafe, so every view update from a worker
     * thread or a timer runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set while a refreshStoreAsync worker is scanning. Volatile because it is read on the main
     * thread and cleared from the posted completion.
     */
    private volatile boolean scanning;
    /**
     * Records that another rescan was requested while one was in flight. The completion then runs
     * exactly one more scan instead of starting parallel ones.
     */
    private volatile boolean rescanAgain;

    /* ===== 书库 模式 ===== */

    private boolean hasBook;
    /**
     * Id from the launching intent; when it is null or empty the activity stays in queue mode.
     */
    private String bookId;
    /**
     * Filled by the parse worker in loadAsync. It is set before the file-exists check, so it can
     * be non-null even when loading then fails.
     */
    private Book book;
    /**
     * Becomes true only after parsing succeeds and the store and adapter are filled. Guards every
     * method that reads chapters or adapter counts.
     */
    private boolean loaded;
    private ChapterAdapter adapter;
    private List<Chapter> chapters = new ArrayList<>();
    /**
     * done count seen by the last renderRunning. A rescan is only started when ExportState.done
     * differs from this, so a 500 ms poll does not rescan disk on every tick. It starts at -1 so
     * the first running render always rescans.
     */
    private int lastDone = -1;
    /**
     * 0 means the chapter list tab is showing, 1 means the outputs tab; OutputAdapter.setData
     * reads it to decide whether the empty placeholder may show.
     */
    private int tab;
    /**
     * Absolute path of the file on the play bar; the empty string means nothing is loaded, and the
     * output rows compare against it to mark the playing item.
     */
    private String playingPath = "";

    private TextView tvBook;
    private TextView tvBookMeta;
    private TextView btnBack;
    private TextView btnMore;
    private TextView badgeStatus;
    private TextView tvStatusLine;
    private TextView tvPercent;
    private TextView btnFailBadge;
    private ProgressBar progressLine;
    private TextView tabChapters;
    private TextView tabOutputs;
    private ListView listView;
    private ListView listOutputs;
    private OutputAdapter outputAdapter;
    private View outputEmpty;
    private TextView tvOutputEmptyTitle;
    private TextView tvOutputEmptySub;
    private View filterChapterBar;
    private View filterOutputBar;
    private TextView filterChPending;
    private TextView filterChDone;
    private View dotQueue;
    /**
     * Root view of the status sheet while it has been opened. The set* helpers mirror the page
     * state into it when non-null.
     */
    private View sheetStatus;
    private View playbar;
    private View playBarExpanded;
    private View playBarCollapsed;
    private TextView btnPlayToggle;
    private TextView btnPlayToggleMini;
    private TextView tvPlayTitle;
    private TextView tvPlayTitleMini;
    private TextView tvPlaySub;
    private SeekBar playSeek;

    /* ===== 合成设置 sheet ===== */

    private TextView tvSettingBrief;
    private TextView tvEngine;
    private TextView tvVoice;
    private TextView tvRate;
    private TextView tvPitch;
    private SeekBar barRate;
    private SeekBar barPitch;
    private TextView chipAuto;
    private TextView chipZh;
    private TextView chipEn;
    private TextView tvCustomDir;
    private CheckBox chkSync;
    private TextView btnPreview;
    private TextView tvPreviewStatus;
    private CheckBox chkFloating;
    private TextView tvFloatingHint;

    /* ===== 队列 模式 ===== */

    private View panelBook;
    private View panelCenter;
    private TextView tvCenterStatus;
    private TextView tvCenterDetail;
    private ProgressBar centerProgress;
    private ListView listQueue;
    private QueueAdapter queueAdapter;

    /**
     * Single-shot poll step. It does not repost itself: doRenderState calls startPolling again
     * while a run is active, which keeps a 500 ms loop alive only as long as ExportState.running
     * stays true.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            try {
                renderState();
            } catch (Throwable t) {
                AppLog.step("ExportActivity:轮询崩了 " + t.getClass().getName() + " " + t.getMessage());
                // Any failure ends the loop so a broken render is not retried every half second.
                stopPolling();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.step("ExportActivity.onCreate:begin");
        // Setup is wrapped so any failure is logged and the page closes with a toast instead of
        // crashing the app.
        try {
            onCreateInner(savedInstanceState);
        } catch (Throwable t) {
            AppLog.step("ExportActivity.onCreate:崩了 " + t.getClass().getName() + " " + t.getMessage());
            AppLog.e("ExportActivity", "onCreate 异常", t);
            try {
                Toast.makeText(this, "导出页初始化失败，已记入日志", Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
            // Closing the page after a setup failure keeps a half-bound screen from staying open.
            finish();
        }
    }

    private void onCreateInner(Bundle savedInstanceState) {
        setContentView(R.layout.activity_export);
        AppLog.step("ExportActivity.onCreate:setContentView-ok");

        panelBook = findViewById(R.id.panel_book);
        panelCenter = findViewById(R.id.panel_center);

        // The mode is decided once here: a non-empty bookId selects book mode with the chapter
        // panel; anything else hides it and binds the queue panel.
        bookId = getIntent() == null ? null : getIntent().getStringExtra("bookId");
        hasBook = bookId != null && bookId.length() > 0;
        AppLog.i("ExportActivity", "打开导出页 bookId=" + (hasBook ? bookId : "<无>"));
        AppLog.step("ExportActivity.onCreate:hasBook=" + hasBook);
        if (hasBook) {
            panelCenter.setVisibility(View.GONE);
            bindBookViews();
            AppLog.step("ExportActivity.onCreate:bindBookViews-ok");
            // Shows a loading badge right away because parsing runs on a worker thread and may
            // take a while for a large book.
            setStatus(R.drawable.bg_badge_idle, getString(R.string.st_loading), "");
            loadAsync();
        } else {
            panelBook.setVisibility(View.GONE);
            panelCenter.setVisibility(View.VISIBLE);
            setTitle(R.string.queue_title);
            bindCenterViews();
        }
    }

    /* ===== 队列页 ===== */

    private void bindCenterViews() {
        // Binds the queue panel. openQueuePage may call this later from book mode, and it checks
        // tvCenterStatus for null to bind only once.
        tvCenterStatus = findViewById(R.id.tv_center_status);
        tvCenterDetail = findViewById(R.id.tv_center_detail);
        centerProgress = findViewById(R.id.center_progress);
        listQueue = findViewById(R.id.list_queue);
        queueAdapter = new QueueAdapter();
        listQueue.setAdapter(queueAdapter);
        listQueue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Gets the job from the adapter's own snapshot list, which was copied from
                // ExportQueue.snapshot on the last renderCenter; an out-of-range position gives
                // null and is ignored.
                ExportJob job = queueAdapter.jobAt(position);
                if (job == null) return;
                showJobActions(job, position);
            }
        });

        findViewById(R.id.btn_center_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop is only sent when a run is active; otherwise it just tells the user there
                // is nothing to stop.
                if (!ExportState.running) {
                    toast("当前没有正在跑的任务");
                    return;
                }
                ExportJob.requestStop(ExportActivity.this);
                toast(getString(R.string.toast_stopping));
            }
        });
        findViewById(R.id.btn_center_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearQueue();
            }
        });
        findViewById(R.id.btn_center_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 队列页返回：有当前书就回那本书的导出页；从底栏进来（没当前书）才真正退
        findViewById(R.id.btn_center_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // book is only non-null in book mode after a successful load, so this branch can
                // only swap panels back when the queue view was opened from a loaded book page.
                if (hasBook && book != null) {
                    // 从书库卡片进来的：队列页只是看队列用的，返回回那本书的导出页
                    panelCenter.setVisibility(View.GONE);
                    panelBook.setVisibility(View.VISIBLE);
                    // Re-rendering after the swap refreshes the book panel, which was not updated
                    // while it was hidden.
                    renderState();
                } else {
                    // 从底栏进来的（没当前书）：返回退出
                    finish();
                }
            }
        });
    }

    /* ===== 书库 模式 ===== */

    private void bindBookViews() {
        // Binds every view of the book panel. These fields stay null in queue mode, which is why
        // later helpers guard many of them.
        tvBook = findViewById(R.id.tv_book);
        tvBookMeta = findViewById(R.id.tv_book_meta);
        btnBack = findViewById(R.id.btn_back);
        btnMore = findViewById(R.id.btn_more);
        dotQueue = findViewById(R.id.dot_queue);
        badgeStatus = findViewById(R.id.badge_status);
        tvStatusLine = findViewById(R.id.tv_status_line);
        tvPercent = findViewById(R.id.tv_percent);
        btnFailBadge = findViewById(R.id.btn_fail_badge);
        progressLine = findViewById(R.id.progress_line);
        tabChapters = findViewById(R.id.tab_chapters);
        tabOutputs = findViewById(R.id.tab_outputs);
        filterChapterBar = findViewById(R.id.filter_chapter_bar);
        filterOutputBar = findViewById(R.id.filter_output_bar);
        filterChPending = findViewById(R.id.filter_ch_pending);
        filterChDone = findViewById(R.id.filter_ch_done);
        listView = findViewById(R.id.list_chapters);
        listOutputs = findViewById(R.id.list_outputs);
        outputEmpty = findViewById(R.id.output_empty);
        tvOutputEmptyTitle = findViewById(R.id.tv_output_empty_title);
        tvOutputEmptySub = findViewById(R.id.tv_output_empty_sub);
        tvResumeHint = findViewById(R.id.tv_resume_hint);
        playbar = findViewById(R.id.playback_bar);
        playBarExpanded = findViewById(R.id.play_bar_expanded);
        playBarCollapsed = findViewById(R.id.play_bar_collapsed);
        btnPlayToggle = findViewById(R.id.btn_play_toggle);
        btnPlayToggleMini = findViewById(R.id.btn_play_toggle_mini);
        tvPlayTitle = findViewById(R.id.tv_play_title);
        tvPlayTitleMini = findViewById(R.id.tv_play_title_mini);
        tvPlaySub = findViewById(R.id.tv_play_sub);
        playSeek = findViewById(R.id.play_seek);

        // The chapter adapter reports play taps for already finished chapters; they go to the same
        // playOutput path as the outputs list so the play bar stays in one state.
        adapter = new ChapterAdapter(this);
        adapter.setOnPlayClick(new ChapterAdapter.OnPlayClick() {
            @Override
            public void onPlay(Chapter chapter, File wav) {
                playOutput(wav);
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks are locked while a run is active, so the selection cannot change under a
                // job that was built from it.
                if (ExportState.running) {
                    toast(getString(R.string.toast_exporting_locked));
                    return;
                }
                adapter.toggle(position);
                updateSelection();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press opens per-row actions and returns true to consume the event, so the
                // normal click toggle does not fire too.
                showChapterActions(position);
                return true;
            }
        });

        outputAdapter = new OutputAdapter();
        listOutputs.setAdapter(outputAdapter);
        listOutputs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // fileAt returns null for an out-of-range position, and playOutput also ignores
                // files that are missing on disk.
                File f = outputAdapter.fileAt(position);
                if (f != null) playOutput(f);
            }
        });
        listOutputs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ExportStore.Output o = outputAdapter.outputAt(position);
                if (o != null) showOutputActions(o);
                return true;
            }
        });

        // Listeners are wired before setTab(0), because setTab reads the tab and filter views
        // bound above.
        bindTabsAndFilters();
        bindStatusActions();
        bindPlayback();
        bindTopBar();
        syncFilterChips();
        // Starts on the chapter tab; the outputs list stays hidden until the user switches or a
        // finished run switches for them.
        setTab(0);
    }

    private void bindTabsAndFilters() {
        tabChapters.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setTab(0); }
        });
        tabOutputs.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setTab(1); }
        });
        filterChPending.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // FILTER_PENDING is used for the pending chip and FILTER_DONE for the done chip;
                // tapping the lit chip again goes back to FILTER_ALL. syncFilterChips reads the
                // same codes back from adapter.filter to highlight them.
                adapter.setFilter(adapter.filter() == ChapterAdapter.FILTER_PENDING
                        ? ChapterAdapter.FILTER_ALL : ChapterAdapter.FILTER_PENDING);
                syncFilterChips();
            }
        });
        filterChDone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                adapter.setFilter(adapter.filter() == ChapterAdapter.FILTER_DONE
                        ? ChapterAdapter.FILTER_ALL : ChapterAdapter.FILTER_DONE);
                syncFilterChips();
            }
        });
        findViewById(R.id.btn_select_menu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showSelectMenu(); }
        });
        findViewById(R.id.btn_output_info).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showWhereFiles(); }
        });
        findViewById(R.id.btn_output_clean).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmCleanAllOutputs(); }
        });
    }

    private void bindStatusActions() {
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startExport(); }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ExportState.running) {
                    toast("当前没有正在跑的导出任务");
                    return;
                }
                ExportJob.requestStop(ExportActivity.this);
                toast(getString(R.string.toast_stopping));
            }
        });
    }

    private void bindTopBar() {
        // These top bar views are null-checked because the layout may not contain all of them.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
        }
        if (btnMore != null) {
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showMoreMenu(); }
            });
        }
        if (dotQueue != null) {
            dotQueue.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showMoreMenu(); }
            });
        }
        View statusBar = findViewById(R.id.status_bar);
        if (statusBar != null) {
            // 整条状态区点了都打开状态 sheet
            statusBar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showStatusSheet(); }
            });
        }
        // 展开箭头同样打开状态 sheet
        TextView expand = findViewById(R.id.btn_status_expand);
        if (expand != null) {
            expand.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showStatusSheet(); }
            });
        }
        if (btnFailBadge != null) {
            btnFailBadge.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showFailureReport(); }
            });
        }
    }

    /* ===== Sheet：更多菜单 ===== */

    private void showMoreMenu() {
        View view = LayoutInflater.from(this).inflate(R.layout.sheet_menu, null);
        TextView sheetTitle = view.findViewById(R.id.sheet_title);
        TextView sheetSub = view.findViewById(R.id.sheet_sub);
        if (book != null) sheetTitle.setText(book.title);
        // tvSettingBrief is only bound after the settings sheet has been opened once; before that
        // the summary is computed fresh from Settings.
        if (tvSettingBrief != null && tvSettingBrief.getText() != null) {
            sheetSub.setText(tvSettingBrief.getText());
            sheetSub.setVisibility(View.VISIBLE);
        } else {
            sheetSub.setText(settingBriefText());
            sheetSub.setVisibility(View.VISIBLE);
        }
        TextView tvQueueHint = view.findViewById(R.id.tv_queue_hint);
        // The hint line is shown only when jobs are waiting; for zero it is set to an empty
        // string.
        int pending = ExportQueue.pendingCount();
        tvQueueHint.setText(pending > 0 ? getString(R.string.queue_dot_fmt, pending) : "");

        View rowFailure = view.findViewById(R.id.row_failure);
        View rowClean = view.findViewById(R.id.row_clean);
        // The failure row is shown when either some chapters failed or the whole run was marked
        // failed.
        boolean showFail = ExportState.failed > 0 || ExportState.failedRun;
        rowFailure.setVisibility(showFail ? View.VISIBLE : View.GONE);
        // The clean row appears only when the store exists and reports at least one finished
        // chapter, so it is hidden while the book is still loading.
        int completed = store == null ? 0 : store.completedCount();
        rowClean.setVisibility(completed > 0 ? View.VISIBLE : View.GONE);

        // The dialog is shown before the rows are wired so every row action can dismiss it before
        // opening the next sheet.
        final Dialog dialog = Sheet.showCard(this, view);
        row(view, R.id.row_settings, new Runnable() {
            @Override public void run() { dialog.dismiss(); showSettingsSheet(); }
        });
        row(view, R.id.row_where, new Runnable() {
            @Override public void run() { dialog.dismiss(); showWhereFiles(); }
        });
        row(view, R.id.row_queue, new Runnable() {
            @Override public void run() { dialog.dismiss(); openQueuePage(); }
        });
        // 后台保活就绪提示：是否已忽略电池优化
        TextView kaHint = view.findViewById(R.id.tv_keepalive_hint);
        if (kaHint != null) {
            boolean batteryOk = false, sdkOk = false;
            // isIgnoringBatteryOptimizations exists only from API 23, so older systems get a
            // not-available text and the log records 0/0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sdkOk = true;
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                batteryOk = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
                kaHint.setText(batteryOk ? getString(R.string.ka_state_on) : getString(R.string.ka_state_off));
            } else {
                kaHint.setText(R.string.ka_state_na);
                sdkOk = false;
            }
            AppLog.i("ExportActivity", "后台保护就绪 " + (batteryOk ? 1 : 0) + "/" + (sdkOk ? 1 : 0));
        }
        row(view, R.id.row_keepalive, new Runnable() {
            @Override public void run() { dialog.dismiss(); openKeepAlive(); }
        });
        row(view, R.id.row_failure, new Runnable() {
            @Override public void run() { dialog.dismiss(); showFailureReport(); }
        });
        row(view, R.id.row_selftest, new Runnable() {
            @Override public void run() { dialog.dismiss(); runSelfTest(); }
        });
        row(view, R.id.row_clean, new Runnable() {
            @Override public void run() { dialog.dismiss(); confirmCleanAllOutputs(); }
        });
        TextView cancel = view.findViewById(R.id.sheet_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
        }
    }

    /**
     * Wires a row by id inside a sheet view; a missing id is skipped, so one layout can leave rows
     * out without crashing.
     */
    private void row(View parent, int id, final Runnable action) {
        View v = parent.findViewById(id);
        if (v == null) return;
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { action.run(); }
        });
    }

    /* ===== Sheet：后台运行状态 ===== */

    private void showStatusSheet() {
        View view = LayoutInflater.from(this).inflate(R.layout.sheet_status, null);
        // The sheet root is stored before renderState so the status helpers fill in the freshly
        // inflated views on this first render.
        sheetStatus = view;
        renderState();
        final Dialog dialog = Sheet.showCard(this, view);
        TextView done = view.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
        }
        TextView btnViewFailure = view.findViewById(R.id.btn_view_failure);
        if (btnViewFailure != null) {
            btnViewFailure.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                    showFailureReport();
                }
            });
        }
    }

    /* ===== Sheet：导出设置 ===== */

    private void showSettingsSheet() {
        View view = LayoutInflater.from(this).inflate(R.layout.sheet_settings, null);
        final Dialog dialog = Sheet.showCard(this, view);
        bindSettings(view);
        // 关掉时停试听，并清掉 sheet 里试听视图的引用
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) {
                stopPreview();
                btnPreview = null;
                tvPreviewStatus = null;
            }
        });
        TextView done = view.findViewById(R.id.sheet_done);
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
        }
    }

    /* ===== 动作 ===== */

    /** 切到队列中心视图。 */
    private void openQueuePage() {
        panelCenter.setVisibility(View.VISIBLE);
        panelBook.setVisibility(View.GONE);
        // The queue views are bound lazily the first time a book page switches to the queue view.
        if (tvCenterStatus == null) bindCenterViews();
        renderCenter();
    }

    private void openKeepAlive() {
        try {
            startActivity(new Intent(this, KeepAliveActivity.class));
        } catch (Throwable t) {
            AppLog.e("ExportActivity", "打不开后台运行设置页", t);
            toast("后台运行设置页打不开，已记入日志");
        }
    }

    /** 悬浮窗开关：开 → 缺权限就去申请；关 → 移除悬浮窗。 */
    private void onFloatingChanged(boolean on) {
        // syncFloatingUi sets this flag around setChecked, so the checkbox change it causes does
        // not run this handler again and re-save or re-request.
        if (syncingFloating) return;
        // The setting is saved before the permission check, so the choice is kept even when
        // permission must still be granted.
        Settings.setFloatingWindow(this, on);
        if (on && !FloatingWindow.hasPermission(this)) {
            FloatingWindow.requestPermission(this);
            toast(getString(R.string.floating_ask_permission));
        } else {
            toast(getString(on ? R.string.floating_toast_on : R.string.floating_toast_off));
        }
        // Turning the switch off removes the window immediately, whatever the permission state.
        if (!on) FloatingWindow.get(this).remove();
        syncFloatingUi();
    }

    /** 同步悬浮窗开关与权限状态到 UI。 */
    private void syncFloatingUi() {
        if (chkFloating == null) return;
        // Permission is read before the checkbox update so the hint colour matches the state at
        // the moment of this sync.
        boolean granted = FloatingWindow.hasPermission(this);
        syncingFloating = true;
        try {
            chkFloating.setChecked(Settings.floatingWindow(this));
        } finally {
            syncingFloating = false;
        }
        if (tvFloatingHint != null) {
            tvFloatingHint.setText(getString(granted ? R.string.floating_granted : R.string.floating_need_permission));
            tvFloatingHint.setTextColor(getResources().getColor(granted ? R.color.ok_text : R.color.warn_text));
        }
    }

    private boolean syncingFloating;

    /** This page's listener on the shared player, set by bindPlayback. */
    private AudioPlayer.Listener playerListener;

    private void bindPlayback() {
        btnPlayToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Uses the path kept in playingPath, so the toggle is a no-op when nothing has
                // been played or the file has since been deleted.
                File f = new File(playingPath);
                if (f.isFile()) AudioPlayer.get().toggle(f);
            }
        });
        findViewById(R.id.btn_play_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopPlayback(); }
        });
        playSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are sent to the player; programmatic setProgress calls from
                // onProgress pass fromUser false and so never cause a seek.
                if (fromUser) AudioPlayer.get().seekTo(progress / 10);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        if (btnPlayToggleMini != null) {
            btnPlayToggleMini.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    File f = new File(playingPath);
                    if (f.isFile()) AudioPlayer.get().toggle(f);
                }
            });
        }
        findViewById(R.id.btn_play_fold).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setPlaybarFolded(true); }
        });
        findViewById(R.id.btn_play_expand).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setPlaybarFolded(false); }
        });
        // A single listener is installed on the shared player. It is cleared in onDestroy so the
        // player no longer holds this activity.
        AudioPlayer.get().setListener(playerListener = new AudioPlayer.Listener() {
            @Override
            public void onStateChanged(boolean playing, String path) {
                String glyph = playing ? "❚❚" : "▶";
                btnPlayToggle.setText(glyph);
                if (btnPlayToggleMini != null) btnPlayToggleMini.setText(glyph);
                // When the player reports a different file than the one on the bar, the title
                // follows it; null or empty paths keep the current title.
                if (path != null && path.length() > 0 && !path.equals(playingPath)) {
                    playingPath = path;
                    bindPlayBarTitle();
                }
                // Redraws the output rows so their play glyph follows the player's state.
                if (outputAdapter != null) outputAdapter.notifyDataSetChanged();
            }
            @Override
            public void onProgress(long positionMs, long durationMs) {
                // A zero or unknown duration is skipped, which avoids dividing by zero below.
                if (durationMs <= 0) return;
                // Position is written as thousandths of the duration: 30 000 ms of 120 000 ms
                // gives 30000 * 1000 / 120000 = 250.
                playSeek.setProgress((int) (positionMs * 1000 / durationMs));
                tvPlaySub.setText(getString(R.string.playbar_position,
                        AudioPlayer.clock(positionMs), AudioPlayer.clock(durationMs)));
            }
        });
    }

    /* ===== Tab ===== */

    private void setTab(int newTab) {
        // Switches between the chapter tab (0) and the outputs tab (anything else), swapping list,
        // filter bar, background and text colour together.
        tab = newTab;
        boolean chapter = tab == 0;
        listView.setVisibility(chapter ? View.VISIBLE : View.GONE);
        filterChapterBar.setVisibility(chapter ? View.VISIBLE : View.GONE);
        listOutputs.setVisibility(chapter ? View.GONE : View.VISIBLE);
        filterOutputBar.setVisibility(chapter ? View.GONE : View.VISIBLE);
        tabChapters.setBackgroundResource(chapter ? R.drawable.bg_tab_on : R.drawable.bg_tab_off);
        tabOutputs.setBackgroundResource(chapter ? R.drawable.bg_tab_off : R.drawable.bg_tab_on);
        int primary = getResources().getColor(R.color.primary);
        int sub = getResources().getColor(R.color.text_sub);
        tabChapters.setTextColor(chapter ? primary : sub);
        tabOutputs.setTextColor(chapter ? sub : primary);
        // The chapter tab hides the outputs list and its empty placeholder explicitly, because
        // OutputAdapter.setData may have made them visible.
        if (chapter) {
            outputEmpty.setVisibility(View.GONE);
            listOutputs.setVisibility(View.GONE);
        } else {
            // Entering the outputs tab reloads the output list from the store, so it reflects
            // files written since the last visit.
            refreshOutputs();
        }
    }

    private void syncFilterChips() {
        // Reads the adapter's current filter code and highlights the matching chip; any other code
        // leaves both chips unselected.
        int f = adapter.filter();
        filterChPending.setSelected(f == ChapterAdapter.FILTER_PENDING);
        filterChDone.setSelected(f == ChapterAdapter.FILTER_DONE);
        int primary = getResources().getColor(R.color.primary);
        int sub = getResources().getColor(R.color.text_sub);
        filterChPending.setTextColor(f == ChapterAdapter.FILTER_PENDING ? primary : sub);
        filterChDone.setTextColor(f == ChapterAdapter.FILTER_DONE ? primary : sub);
    }

    // === 页内：状态视图驱动 ===

    private void setStatus(int badgeRes, String title, String hint) {
        badgeStatus.setBackgroundResource(badgeRes);
        badgeStatus.setText(badgeTextFor(badgeRes));
        // The page line shows the hint when there is one and falls back to the title, while the
        // sheet below shows title and hint in separate views.
        String line = hint == null || hint.length() == 0 ? title : hint;
        tvStatusLine.setText(line);
        // 同步状态 sheet（如果打开着）
        if (sheetStatus != null) {
            TextView tv = sheetStatus.findViewById(R.id.tv_status);
            if (tv != null) tv.setText(title);
            TextView b = sheetStatus.findViewById(R.id.badge_status);
            if (b != null) {
                b.setBackgroundResource(badgeRes);
                b.setText(badgeTextFor(badgeRes));
            }
            TextView pct = sheetStatus.findViewById(R.id.tv_percent);
            // The sheet percent is copied from the page's tvPercent, so setPercent must run before
            // setStatus for the two to agree; the render methods here call them in that order.
            if (pct != null) pct.setText(tvPercent == null ? "" : tvPercent.getText());
            TextView cur = sheetStatus.findViewById(R.id.tv_current);
            if (cur != null) {
                // An empty hint hides the sheet's current-step line instead of leaving a blank
                // row.
                if (hint == null || hint.length() == 0) {
                    cur.setVisibility(View.GONE);
                } else {
                    cur.setText(hint);
                    cur.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void applyProgress(int percent) {
        if (progressLine != null) progressLine.setProgress(percent);
        if (sheetStatus != null) {
            ProgressBar pb = sheetStatus.findViewById(R.id.progress);
            if (pb != null) pb.setProgress(percent);
        }
    }

    private void setPercent(String text) {
        if (tvPercent != null) tvPercent.setText(text == null ? "" : text);
        if (sheetStatus != null) {
            TextView tv = sheetStatus.findViewById(R.id.tv_percent);
            if (tv != null) tv.setText(text == null ? "" : text);
        }
    }

    private void setStat(int done, int failed, String eta) {
        // These stats exist only in the status sheet, so nothing is written while it has never
        // been opened.
        if (sheetStatus == null) return;
        TextView d = sheetStatus.findViewById(R.id.stat_done);
        TextView f = sheetStatus.findViewById(R.id.stat_failed);
        TextView e = sheetStatus.findViewById(R.id.stat_eta);
        if (d != null) d.setText(String.valueOf(done));
        if (f != null) f.setText(String.valueOf(failed));
        if (e != null) e.setText(eta == null ? "" : eta);
    }

    private void setStatDone(String value) {
        if (sheetStatus == null) return;
        TextView d = sheetStatus.findViewById(R.id.stat_done);
        if (d != null) d.setText(value == null ? "" : value);
    }

    /**
     * Shows or hides the failure entry both in the sheet and as the badge on the page, so both
     * views of the failure state agree.
     */
    private void setFailEntry(boolean visible) {
        if (sheetStatus != null) {
            TextView v = sheetStatus.findViewById(R.id.btn_view_failure);
            if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (btnFailBadge != null) btnFailBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSelectionText(String value) {
        if (sheetStatus != null) {
            TextView v = sheetStatus.findViewById(R.id.tv_selection);
            if (v != null) v.setText(value == null ? "" : value);
        }
    }

    private void refreshTabs() {
        // Before loading finishes the chapter tab shows 0; the outputs count comes from whatever
        // the output adapter currently holds.
        int total = loaded ? chapters.size() : 0;
        int done = outputAdapter == null ? 0 : outputAdapter.count();
        tabChapters.setText(getString(R.string.tab_chapters_fmt, total));
        tabOutputs.setText(getString(R.string.tab_outputs_fmt, done));
    }

    // === 失败报告 / 自检 → 统一 AlertDialog ===

    private void showFailureReport() {
        StringBuilder sb = new StringBuilder();
        // Builds a plain text report from the shared state: the stage or a dash when empty, the
        // summary, then up to 12 recent errors as bullet lines.
        sb.append("阶段：").append(ExportState.stage.length() == 0 ? "—" : ExportState.stage)
                .append("\n\n").append(ExportState.summary);
        List<String> errors = ExportState.recentErrors(12);
        if (errors.size() > 0) {
            sb.append("\n\n失败明细：");
            for (int i = 0; i < errors.size(); i++) {
                sb.append("\n· ").append(errors.get(i));
            }
        }
        sb.append("\n\n如果一个文件都没出来，去合成设置里跑一次「导出自检」，它会真合成一句话，逐项告诉你是哪一环断了。");
        showReport("导出没有完成", sb.toString());
    }

    private void runSelfTest() {
        // Any preview is stopped first, and the test is refused while an export runs, so the self
        // test does not compete with other speech output.
        stopPreview();
        if (ExportState.running) {
            toast(getString(R.string.toast_selftest_blocked_export));
            return;
        }
        toast(getString(R.string.toast_selftest_running));
        // The report arrives through the callback and is shown in the same copyable dialog as the
        // failure report.
        ExportSelfTest.run(this, new ExportSelfTest.Callback() {
            @Override
            public void onDone(String report) {
                showReport("导出自检结果", report);
            }
        });
    }

    /** 报告弹窗，内容可一键复制。 */
    private void showReport(String title, final String text) {
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(12f);
        tv.setTextColor(getResources().getColor(R.color.text_main));
        tv.setPadding(40, 28, 40, 28);
        tv.setLineSpacing(4f, 1.1f);
        tv.setTypeface(Typeface.MONOSPACE);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton("复制结果", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(ClipData.newPlainText("report", text));
                            toast("已复制");
                        }
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    // === 顶部播放条 ===

    private void playOutput(File wav) {
        // Missing or non-file paths are ignored, so a stale output row cannot open an empty play
        // bar.
        if (wav == null || !wav.isFile()) return;
        // The path is stored before play so the player's first state callback sees it as current
        // and does not reset the title.
        playingPath = wav.getAbsolutePath();
        AudioPlayer.get().play(wav);
        playbar.setVisibility(View.VISIBLE);
        bindPlayBarTitle();
        if (outputAdapter != null) outputAdapter.notifyDataSetChanged();
    }

    private void stopPlayback() {
        // Clears the path as well as stopping, so output rows no longer match a playing file and
        // the bar toggles become no-ops.
        AudioPlayer.get().stop();
        playingPath = "";
        playbar.setVisibility(View.GONE);
        playSeek.setProgress(0);
        if (outputAdapter != null) outputAdapter.notifyDataSetChanged();
    }

    /** 顶部播放条 收起 / 展开。 */
    private void setPlaybarFolded(boolean folded) {
        if (playBarExpanded == null || playBarCollapsed == null) return;
        playBarExpanded.setVisibility(folded ? View.GONE : View.VISIBLE);
        playBarCollapsed.setVisibility(folded ? View.VISIBLE : View.GONE);
    }

    private void bindPlayBarTitle() {
        // The title is the file name without its last extension, for example "05-intro.wav"
        // becomes "05-intro"; a leading dot (dot at index 0) keeps the whole name.
        File wav = new File(playingPath);
        String name = wav.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        tvPlayTitle.setText(name);
        if (tvPlayTitleMini != null) tvPlayTitleMini.setText(name);
        // The duration subtitle is only written when the file exists; later onProgress calls
        // replace it with position and duration.
        if (wav.isFile()) {
            tvPlaySub.setText(getString(R.string.output_wav, AudioPlayer.durationOf(wav)));
        }
    }

    // === 成品卡 ===

    private void refreshOutputs() {
        if (outputAdapter == null) return;
        // Without a store the list becomes empty, and setData then shows the placeholder on the
        // outputs tab.
        List<ExportStore.Output> list = store == null ? new ArrayList<ExportStore.Output>()
                : store.outputs(chapters);
        outputAdapter.setData(list);
        // The outputs tab label shows the adapter count, so tabs are refreshed after the data
        // changes.
        refreshTabs();
    }

    private void showOutputActions(final ExportStore.Output o) {
        List<Sheet.Row> rows = new ArrayList<>();
        rows.add(new Sheet.Row(getString(R.string.output_play),
                "在 App 里直接听", "play"));
        rows.add(new Sheet.Row(getString(R.string.output_action_share),
                "发给别的 App 去播", "share"));
        rows.add(new Sheet.Row(getString(R.string.output_action_delete),
                "释放空间，下次要重新合成", "delete"));
        rows.add(new Sheet.Row(getString(R.string.output_action_info),
                describeFile(o.file), "info"));

        // Each row carries a tag, and the callback switches on the tag rather than the index, so
        // rows can be reordered without breaking the actions.
        Sheet.list(this, o.chapter.title, describeFile(o.file), rows, -1,
                new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        if ("play".equals(row.tag)) {
                            playOutput(o.file);
                        } else if ("share".equals(row.tag)) {
                            shareFile(o.file);
                        } else if ("delete".equals(row.tag)) {
                            confirmDeleteOutput(o);
                        } else if ("info".equals(row.tag)) {
                            Sheet.confirm(ExportActivity.this,
                                    getString(R.string.output_action_info),
                                    describeFile(o.file)
                                            + "\n\n公共目录里还有一份同名副本，删掉这里不会删掉公共目录那份。",
                                    getString(R.string.ok), false, null);
                        }
                    }
                });
    }

    private String describeFile(File f) {
        // Missing files produce a fixed message instead of probing, so actions on a row whose file
        // was removed still show text.
        if (f == null || !f.isFile()) return "文件不存在";
        WavTool.Info info = WavTool.probe(f);
        return WavTool.humanSize(f.length()) + " · "
                + WavTool.humanDuration(info.millis()) + " · " + info.describe();
    }

    private void shareFile(File f) {
        // A null uri means the provider could not expose this file, and sharing stops with a
        // toast.
        Uri uri = LogProvider.uriFor(this, f);
        if (uri == null) {
            toast("分享失败，文件读不到了");
            return;
        }
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/x-wav");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the receiving app open the content uri without any storage
            // permission of its own.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.output_action_share)));
        } catch (Exception e) {
            AppLog.w("ExportActivity", "分享失败：" + e.getMessage());
            toast("分享失败，这个系统里没有能接收音频的应用");
        }
    }

    private void confirmDeleteOutput(final ExportStore.Output o) {
        Sheet.confirm(this, "删除这个成品？",
                "《" + o.chapter.title + "》\n" + describeFile(o.file)
                        + "\n\n删除后这一章会退回「未导出」，下次要重新合成。"
                        + "公共目录里的副本不受影响。",
                "删除", true, new Runnable() {
                    @Override public void run() {
                        if (store == null) return;
                        store.deleteChapter(o.chapter.id);
                        // If the deleted file is on the play bar, playback stops first so the
                        // player is not left pointing at a removed file.
                        if (playingPath.equals(o.file.getAbsolutePath())) stopPlayback();
                        // The store is rescanned in the background so the chapter states, outputs
                        // list and overview pick up the deletion.
                        refreshStoreAsync(null);
                        toast(getString(R.string.output_deleted, o.file.getName()));
                    }
                });
    }

    private void confirmCleanAllOutputs() {
        if (store == null) return;
        // The count is read before confirming so an empty book never shows the dialog, and the
        // message can state the count and the total size.
        final int count = store.completedCount();
        if (count == 0) {
            toast("这本书还没有成品");
            return;
        }
        Sheet.confirm(this,
                getString(R.string.output_clean_all),
                "将删除《" + (book == null ? "" : book.title) + "》已导出的 " + count + " 个 WAV"
                        + "（" + WavTool.humanSize(store.totalBytes()) + "）。"
                        + "书籍本身保留，下次导出要重新合成。",
                "清空", true, new Runnable() {
                    @Override public void run() {
                        if (store == null) return;
                        // clearAudio returns the bytes freed, which the toast shows in
                        // human-readable form.
                        long freed = store.clearAudio();
                        // Playback stops unconditionally because every file of this book may have
                        // just been deleted.
                        stopPlayback();
                        refreshStoreAsync(null);
                        toast(getString(R.string.output_deleted_all, WavTool.humanSize(freed)));
                    }
                });
    }

    private void showWhereFiles() {
        View view = LayoutInflater.from(this).inflate(R.layout.sheet_where_files, null);
        String title = book == null ? "" : book.title;
        ((TextView) view.findViewById(R.id.tv_where_music)).setText(
                getString(R.string.where_public_music) + "\n"
                        + MediaStorePublisher.relPath("音乐", title)
                        + "\n" + getString(R.string.where_public_music_sub));
        ((TextView) view.findViewById(R.id.tv_where_download)).setText(
                getString(R.string.where_public_download) + "\n"
                        + MediaStorePublisher.relPath("下载", title)
                        + "\n" + getString(R.string.where_public_download_sub));
        ((TextView) view.findViewById(R.id.tv_where_internal)).setText(
                getString(R.string.where_internal) + "\n"
                        + (store == null ? "—" : store.dirPath())
                        + "\n" + getString(R.string.where_internal_sub));
        // An empty name means no custom folder has been chosen, and the none text is shown
        // instead.
        String customName = Settings.customTreeName(this);
        ((TextView) view.findViewById(R.id.tv_where_custom)).setText(
                getString(R.string.where_custom) + "\n"
                        + (customName.length() == 0 ? getString(R.string.where_custom_none) : customName)
                        + "\n导出完成后自动搬过去一份");
        view.findViewById(R.id.btn_copy_public_path).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("path",
                            MediaStorePublisher.publicDirHint(book == null ? "" : book.title)));
                    toast("已复制");
                }
            }
        });
        // The sheet is wrapped in a ScrollView because its four location blocks can be taller than
        // the screen.
        ScrollView sv = new ScrollView(this);
        sv.addView(view);
        Sheet.showCard(this, sv);
    }

    // === 章节长按 → 行级操作 ===

    private void showChapterActions(int position) {
        // position is a row in the filtered list; realIndexOf maps it to the chapter's index in
        // the full list, which is what the 1-based numbers here show.
        Chapter c = adapter.chapterAt(position);
        if (c == null) return;
        int realIndex = adapter.realIndexOf(position);
        boolean completed = adapter.isCompleted(position);
        List<Sheet.Row> rows = new ArrayList<>();
        // The first action's wording depends on whether this chapter already has output, since
        // re-running overwrites the existing file.
        rows.add(new Sheet.Row(completed ? "重跑这一章" : "只导出这一章",
                completed ? "会覆盖原有的音频文件" : "把其他勾选清掉，只留这一章", "only"));
        if (completed) {
            rows.add(new Sheet.Row(getString(R.string.output_play),
                    "在 App 里直接听", "play"));
            rows.add(new Sheet.Row("删除这一章已导出的音频",
                    "释放空间，下次要重新合成", "delete"));
        }
        rows.add(new Sheet.Row("从这里开始往后选",
                "第 " + (realIndex + 1) + " 章及之后全部勾上", "from"));

        Sheet.list(this, (realIndex + 1) + ". " + c.title,
                c.length() + " 字 · 约 " + WavTool.humanDuration(c.estimateSeconds() * 1000L)
                        + (completed ? " · 已导出" : " · 未导出"),
                rows, -1, new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        if ("only".equals(row.tag)) {
                            // The captured filtered position is passed back to the adapter, so the
                            // action uses the same row the sheet was opened for.
                            adapter.selectOnly(position);
                            updateSelection();
                            toast("已只选中这一章，点底部按钮开始");
                        } else if ("delete".equals(row.tag)) {
                            if (store != null) {
                                // Deleting here does not stop the play bar, unlike
                                // confirmDeleteOutput.
                                store.deleteChapter(c.id);
                                refreshStoreAsync(null);
                                toast("已删除这一章的音频");
                            }
                        } else if ("play".equals(row.tag)) {
                            File wav = adapter.completedFileAt(position);
                            if (wav != null) playOutput(wav);
                        } else if ("from".equals(row.tag)) {
                            adapter.selectFrom(position);
                            updateSelection();
                            toast("已选中第 " + (realIndex + 1) + " 章及之后");
                        }
                    }
                });
    }

    // === 勾选菜单 ===

    private void showSelectMenu() {
        // The select menu is locked while a run is active, like single taps, so queued jobs keep
        // the selection they were built from.
        if (ExportState.running) {
            toast(getString(R.string.toast_exporting_locked));
            return;
        }
        List<Sheet.Row> rows = new ArrayList<>();
        rows.add(new Sheet.Row(getString(R.string.select_all),
                "共 " + chapters.size() + " 章", "all"));
        rows.add(new Sheet.Row(getString(R.string.invert_sel),
                "把勾选反过来", "invert"));
        rows.add(new Sheet.Row(getString(R.string.only_pending),
                "只勾还没导出的章节", "pending"));
        rows.add(new Sheet.Row(getString(R.string.only_done),
                "只勾已导出的（重跑会覆盖）", "done"));
        rows.add(new Sheet.Row("清空勾选", "一章都不选", "none"));

        Sheet.list(this, getString(R.string.filter_chapter),
                "当前已勾 " + adapter.checkedCount() + " 章", rows, -1,
                new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        if ("all".equals(row.tag)) adapter.selectAll(true);
                        else if ("invert".equals(row.tag)) adapter.invert();
                        else if ("pending".equals(row.tag)) {
                            int n = adapter.selectPending();
                            toast("已选中 " + n + " 个未导出章节");
                        } else if ("done".equals(row.tag)) {
                            int n = adapter.selectCompleted();
                            toast("已选中 " + n + " 个已完成章节");
                        } else if ("none".equals(row.tag)) adapter.selectAll(false);
                        // Every choice, including the ones that also show a toast, ends in
                        // updateSelection so the start button, saved selection and counts follow.
                        updateSelection();
                    }
                });
    }

    // === 设置 → Sheet 选择器 ===

    private void showCustomDirPicker() {
        List<Sheet.Row> rows = new ArrayList<>();
        rows.add(new Sheet.Row(getString(R.string.custom_dir_pick),
                getString(R.string.custom_dir_pick_desc), "pick"));
        String current = Settings.customTreeName(this);
        if (current.length() > 0) {
            rows.add(new Sheet.Row(getString(R.string.custom_dir_clear),
                    current, "clear"));
        }
        rows.add(new Sheet.Row(getString(R.string.custom_dir_why),
                getString(R.string.custom_dir_why_desc), "why"));
        // The copy-now row needs both a chosen folder and at least one finished file in the store.
        if (Settings.hasCustomTree(this) && store != null && store.completedCount() > 0) {
            rows.add(new Sheet.Row(getString(R.string.custom_dir_copy_now),
                    "把已导出的 " + store.completedCount() + " 个 WAV 立刻搬过去", "copy"));
        }
        Sheet.list(this, getString(R.string.setting_customdir),
                current.length() > 0 ? "当前目录：" + current : "还没设置", rows, -1,
                new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        if ("pick".equals(row.tag)) {
                            // Only the request is started here; the chosen folder comes back in
                            // onActivityResult.
                            SafExport.requestTree(ExportActivity.this);
                        } else if ("clear".equals(row.tag)) {
                            SafExport.clear(ExportActivity.this);
                            syncSettingsToUi();
                            toast("已取消自定义目录，成品只留在 App 专属目录");
                        } else if ("why".equals(row.tag)) {
                            Sheet.confirm(ExportActivity.this,
                                    getString(R.string.custom_dir_why),
                                    getString(R.string.custom_dir_why_desc),
                                    getString(R.string.ok), false, null);
                        } else if ("copy".equals(row.tag)) {
                            copyAllToTree();
                        }
                    }
                });
    }

    /** 把已导出的文件批量复制到自定义目录。 */
    private void copyAllToTree() {
        // Needs both the store and the loaded book, because the book title is passed to
        // publishAll.
        if (store == null || book == null) return;
        final Uri tree = SafExport.treeUri(this);
        if (tree == null) {
            toast("先选一个目录");
            return;
        }
        // The file list is taken on the main thread before the worker starts, so the final count
        // compares against the same list that was copied.
        final List<File> files = store.wavFiles();
        if (files.isEmpty()) {
            toast("还没有导出完成的文件");
            return;
        }
        toast("搬运中，别关页面…");
        // Copying runs off the main thread; the result goes back through postSafe so the toast and
        // renderState run on the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                final int copied = SafExport.publishAll(ExportActivity.this, tree,
                        book.title, files);
                postSafe(new Runnable() {
                    @Override public void run() {
                        renderState();
                        toast("已搬运 " + copied + "/" + files.size() + " 个文件");
                        AppLog.i("ExportActivity", "批量搬运到自定义目录 " + copied + "/" + files.size());
                    }
                });
            }
        }, "saf-copy").start();
    }

    /* ===== 合成设置（绑到 sheet_settings 里的视图） ===== */

    private void bindSettings(View root) {
        // Binds the settings sheet each time it is opened. These fields then point at the latest
        // sheet's views, and most setters check them for null.
        tvSettingBrief = root.findViewById(R.id.tv_setting_brief);
        tvEngine = root.findViewById(R.id.tv_engine);
        tvVoice = root.findViewById(R.id.tv_voice);
        tvRate = root.findViewById(R.id.tv_rate);
        tvPitch = root.findViewById(R.id.tv_pitch);
        barRate = root.findViewById(R.id.bar_rate);
        barPitch = root.findViewById(R.id.bar_pitch);
        chipAuto = root.findViewById(R.id.chip_lang_auto);
        chipZh = root.findViewById(R.id.chip_lang_zh);
        chipEn = root.findViewById(R.id.chip_lang_en);
        tvCustomDir = root.findViewById(R.id.tv_customdir);
        chkSync = root.findViewById(R.id.chk_sync);
        btnPreview = root.findViewById(R.id.btn_preview);
        tvPreviewStatus = root.findViewById(R.id.tv_preview_status);
        chkFloating = root.findViewById(R.id.chk_floating);
        tvFloatingHint = root.findViewById(R.id.tv_floating_hint);
        syncFloatingUi();
        if (btnPreview != null) {
            btnPreview.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { togglePreview(); }
            });
            // The button state is restored when the sheet reopens, so a preview already playing
            // still shows the stop label.
            refreshPreviewUi(preview != null && preview.isPlaying(), null);
        }
        root.findViewById(R.id.row_floating).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (chkFloating != null) chkFloating.toggle();
            }
        });
        if (chkFloating != null) {
            chkFloating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onFloatingChanged(isChecked);
                }
            });
        }

        root.findViewById(R.id.row_engine).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showEnginePicker(); }
        });
        root.findViewById(R.id.row_voice).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showVoicePicker(); }
        });
        root.findViewById(R.id.btn_rate_dec).setOnClickListener(new View.OnClickListener() {
            // Each tap moves the stored value by 0.1 from what is saved; setRate clamps through
            // Settings.clampRate, so repeated taps stop at its bounds.
            @Override public void onClick(View v) { setRate(Settings.rate(ExportActivity.this) - 0.1f); }
        });
        root.findViewById(R.id.btn_rate_inc).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setRate(Settings.rate(ExportActivity.this) + 0.1f); }
        });
        root.findViewById(R.id.btn_pitch_dec).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setPitch(Settings.pitch(ExportActivity.this) - 0.1f); }
        });
        root.findViewById(R.id.btn_pitch_inc).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setPitch(Settings.pitch(ExportActivity.this) + 0.1f); }
        });
        barRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Progress maps to a rate in tenths with a 0.5 offset: progress 5 gives (5 + 5) /
                // 10 = 1.0, and progress 25 gives 3.0.
                if (user) setRate((p + 5) / 10f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        barPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Same mapping for pitch: progress 0 gives 0.5, and progress 15, the top of the
                // clamp used in setPitch, gives 2.0.
                if (user) setPitch((p + 5) / 10f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        chipAuto.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLanguage("auto"); }
        });
        chipZh.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLanguage("zh"); }
        });
        chipEn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLanguage("en"); }
        });
        chkSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Only the flag is saved here; startExport reads it and also checks
                // needsLegacyPermission before a job will sync.
                Settings.setSyncPublic(ExportActivity.this, checked);
            }
        });
        root.findViewById(R.id.row_customdir).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showCustomDirPicker(); }
        });
        root.findViewById(R.id.row_sync).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chkSync.toggle(); }
        });
        root.findViewById(R.id.row_selftest).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { runSelfTest(); }
        });
        // Fills the sheet from saved settings last, after all listeners are set; the seek bars do
        // not react to this because their listeners ignore non-user changes.
        syncSettingsToUi();
    }

    /* ===== 试听 ===== */

    private TtsPreview preview;
    /** 上次同步时试听按钮是否因导出/自检而锁住。 */
    private boolean lastPreviewBusy;

    private void togglePreview() {
        // Stopping comes first, so a playing preview can always be stopped even if an export or
        // self test has started since.
        if (preview != null && preview.isPlaying()) {
            preview.stop();
            return;
        }
        if (ExportState.running) {
            toast(getString(R.string.toast_preview_blocked_export));
            return;
        }
        if (ExportSelfTest.isBusy()) {
            toast(getString(R.string.toast_preview_blocked_selftest));
            return;
        }
        // The engine wrapper is created lazily, and its listener sends every state change to
        // refreshPreviewUi.
        if (preview == null) {
            preview = new TtsPreview(this, new TtsPreview.Listener() {
                @Override public void onStateChanged(boolean playing, String hintOrNull) {
                    refreshPreviewUi(playing, hintOrNull);
                }
            });
        }
        preview.startFromSettings(this);
    }

    /** 统一刷按钮 / 状态提示。playing=是否正在发声；hint 非空则盖过默认文案。 */
    private void refreshPreviewUi(boolean playing, String hint) {
        if (btnPreview == null) return;
        if (playing) {
            btnPreview.setText(R.string.preview_stop);
            btnPreview.setAlpha(1f);
            btnPreview.setEnabled(true);
        } else {
            btnPreview.setText(R.string.preview_start);
            // When idle the button is disabled and dimmed to 0.4 alpha while an export or self
            // test is busy. While playing it stays enabled so it can stop.
            boolean busy = ExportState.running || ExportSelfTest.isBusy();
            btnPreview.setEnabled(!busy);
            btnPreview.setAlpha(busy ? 0.4f : 1f);
        }
        if (tvPreviewStatus == null) return;
        // A hint from the preview engine wins; otherwise the text explains what is blocking, or
        // shows the idle hint.
        if (hint != null && hint.length() > 0) {
            tvPreviewStatus.setText(hint);
        } else if (ExportState.running) {
            tvPreviewStatus.setText(R.string.preview_blocked_export);
        } else if (ExportSelfTest.isBusy()) {
            tvPreviewStatus.setText(R.string.preview_blocked_selftest);
        } else {
            tvPreviewStatus.setText(R.string.preview_idle_hint);
        }
    }

    /** 停掉正在进行的试听，不释放引擎。 */
    private void stopPreview() {
        if (preview != null && preview.isPlaying()) preview.stop();
    }

    /** Activity onDestroy 用：彻底释放试听引擎。 */
    private void releasePreview() {
        if (preview != null) {
            preview.release();
            preview = null;
        }
    }

    /** 导出或自检状态变了时，重新评估试听按钮禁用态。 */
    private void syncPreviewLock() {
        if (btnPreview == null) return;
        boolean busy = ExportState.running || ExportSelfTest.isBusy();
        // Only a change in busy state causes a redraw, so calling this on every poll tick does not
        // rewrite the button each time.
        if (busy == lastPreviewBusy) return;
        lastPreviewBusy = busy;
        refreshPreviewUi(preview != null && preview.isPlaying(), null);
    }

    private void syncSettingsToUi() {
        // Nothing is written until the settings sheet has been bound at least once.
        if (tvEngine == null || tvVoice == null) return;
        String pkg = Settings.enginePkg(this);
        tvEngine.setText(pkg.length() == 0
                ? getString(R.string.engine_system_default)
                : TtsCatalog.engineLabel(this, pkg));
        String voice = Settings.voiceName(this);
        tvVoice.setText(voice.length() == 0 ? getString(R.string.voice_engine_default) : voice);
        // The setters save their values again after clamping, so an out-of-range stored value gets
        // corrected while the sheet fills.
        setRate(Settings.rate(this));
        setPitch(Settings.pitch(this));
        setLanguage(Settings.languageMode(this));
        if (chkSync != null) {
            // 需要旧版存储权限的系统上，开关始终显示为关
            chkSync.setChecked(Settings.syncPublic(this) && !MediaStorePublisher.needsLegacyPermission());
        }
        if (tvCustomDir != null) {
            String name = Settings.customTreeName(this);
            tvCustomDir.setText(name.length() == 0 ? getString(R.string.custom_dir_none) : name);
        }
    }

    private void setRate(float rate) {
        float r = Settings.clampRate(rate);
        Settings.setRate(this, r);
        if (tvRate != null) {
            // Locale.CHINA fixes the decimal point for the label; 1.25 formats as "1.3x" with one
            // decimal.
            tvRate.setText(String.format(Locale.CHINA, "%.1fx", r));
            // Inverse of the seek bar mapping: rate 1.0 gives round(10) - 5 = 5, clamped to 0..25.
            // The null check covers only tvRate, so barRate is taken to be bound together with it.
            barRate.setProgress(clamp(Math.round(r * 10) - 5, 0, 25));
        }
        updateSettingBrief();
    }

    private void setPitch(float pitch) {
        float p = Settings.clampPitch(pitch);
        Settings.setPitch(this, p);
        if (tvPitch != null) {
            tvPitch.setText(String.format(Locale.CHINA, "%.1f", p));
            // Pitch uses the same mapping, clamped to 0..15: pitch 2.0 gives 20 - 5 = 15.
            barPitch.setProgress(clamp(Math.round(p * 10) - 5, 0, 15));
        }
        updateSettingBrief();
    }

    private void setLanguage(String mode) {
        // The mode string is saved as given, and only the chip whose code equals it is shown as
        // selected.
        Settings.setLanguageMode(this, mode);
        applyChip(chipAuto, "auto".equals(mode));
        applyChip(chipZh, "zh".equals(mode));
        applyChip(chipEn, "en".equals(mode));
        updateSettingBrief();
    }

    private void applyChip(TextView chip, boolean on) {
        if (chip == null) return;
        chip.setSelected(on);
        // A selected chip gets opaque white text; the others use the main text colour.
        chip.setTextColor(on ? 0xFFFFFFFF : getResources().getColor(R.color.text_main));
    }

    /** 「引擎 · 语速」这一行摘要。 */
    private String settingBriefText() {
        String pkg = Settings.enginePkg(this);
        // An empty engine package means the system default engine, which is shown by name instead
        // of as a package label.
        String engine = pkg.length() == 0 ? getString(R.string.engine_system_default)
                : TtsCatalog.engineLabel(this, pkg);
        return engine + " · " + String.format(Locale.CHINA, "%.1fx", Settings.rate(this));
    }

    private void updateSettingBrief() {
        if (tvSettingBrief != null) tvSettingBrief.setText(settingBriefText());
        // The brief feeds both the settings sheet and the meta line, so every rate, pitch or
        // language change also refreshes the page header.
        refreshMetaLine();
    }

    private void showEnginePicker() {
        final List<TtsCatalog.Engine> engines = TtsCatalog.engines(this);
        if (engines.isEmpty()) {
            toast(getString(R.string.toast_no_engine));
            return;
        }
        List<Sheet.Row> rows = new ArrayList<>();
        String cur = Settings.enginePkg(this);
        // If the saved package matches no listed engine, for example the empty system-default
        // value, the first row is preselected.
        int selected = 0;
        for (int i = 0; i < engines.size(); i++) {
            TtsCatalog.Engine e = engines.get(i);
            String sub = e.pkg + (e.systemDefault ? "（系统默认）" : "");
            rows.add(new Sheet.Row(e.label, sub, e.pkg));
            if (e.pkg.equals(cur)) selected = i;
        }
        Sheet.list(this, getString(R.string.setting_engine),
                "App 不自带发音人，能选哪些音色取决于你装的引擎",
                rows, selected, new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        Settings.setEnginePkg(ExportActivity.this, engines.get(index).pkg);
                        // 换了引擎，音色清空，交给引擎默认
                        Settings.setVoiceName(ExportActivity.this, "");
                        syncSettingsToUi();
                        toast("已选引擎：" + engines.get(index).label);
                    }
                });
    }

    private void showVoicePicker() {
        final String pkg = Settings.enginePkg(this);
        toast("正在向引擎查询可用音色…");
        // Voices are queried from the engine asynchronously, waiting up to 15 000 ms, and the
        // picker is built in the callback.
        TtsCatalog.probeVoices(this, pkg, 15000L, new TtsCatalog.VoiceCallback() {
            @Override
            public void onVoices(List<TtsCatalog.VoiceItem> voices) {
                if (voices.isEmpty()) {
                    toast("这个引擎没有列出可选音色，保持引擎默认即可");
                    return;
                }
                List<Sheet.Row> rows = new ArrayList<>();
                // Row 0 is the engine-default entry with an empty tag, so voice rows are shifted
                // by one.
                rows.add(new Sheet.Row(getString(R.string.voice_engine_default),
                        "交给引擎自己挑", ""));
                final String cur = Settings.voiceName(ExportActivity.this);
                int selected = 0;
                for (int i = 0; i < voices.size(); i++) {
                    TtsCatalog.VoiceItem v = voices.get(i);
                    // The preselected row is the voice index plus one for the default row: a match
                    // at voices[2] selects row 3, and no match keeps row 0.
                    if (v.name != null && v.name.equals(cur)) selected = i + 1;
                }
                for (int i = 0; i < voices.size(); i++) {
                    TtsCatalog.VoiceItem v = voices.get(i);
                    rows.add(new Sheet.Row(v.label(), v.name, v.name));
                }
                Sheet.list(ExportActivity.this, getString(R.string.setting_voice),
                        "共 " + voices.size() + " 个音色", rows, selected,
                        new Sheet.Callback() {
                            @Override public void onSelected(int index, Sheet.Row row) {
                                Settings.setVoiceName(ExportActivity.this,
                                        row.tag == null ? "" : row.tag);
                                syncSettingsToUi();
                            }
                        });
            }
        });
    }

    // === 书库进来：后台解析 ===

    private void loadAsync() {
        new Thread(new Runnable() {
            @Override public void run() {
                final List<Chapter> parsed = new ArrayList<>();
                String errMsg = null;
                try {
                    BookLibrary library = new BookLibrary(ExportActivity.this);
                    // Lookup and parsing run on the worker; a missing book or missing file is
                    // raised as an exception, so both end up in the same error path.
                    Book b = library.findById(bookId);
                    if (b == null) throw new IllegalStateException("书库里找不到这本书");
                    book = b;
                    if (!b.fileExists()) throw new IllegalStateException("书籍文件已丢失，请重新导入");
                    parsed.addAll(BookParser.parse(b).chapters);
                } catch (Throwable t) {
                    // Falls back to the exception class name when there is no message, so the
                    // dialog never shows an empty reason.
                    errMsg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                }
                final String error = errMsg;
                postSafe(new Runnable() {
                    @Override public void run() {
                        if (error != null) {
                            setStatus(R.drawable.bg_badge_fail, "无法导出", error);
                            AppLog.e("ExportActivity", "解析失败：" + error);
                            // Closing the error dialog also closes the page, since there is
                            // nothing to export.
                            Sheet.confirm(ExportActivity.this, "无法导出", error,
                                    getString(R.string.ok), false, new Runnable() {
                                        @Override public void run() { finish(); }
                                    });
                            return;
                        }
                        chapters = parsed;
                        // The store is created and scanned on the main thread inside this posted
                        // task, before the adapter receives it.
                        store = new ExportStore(ExportActivity.this, bookId);
                        store.scan(false, chapters);
                        adapter.setData(chapters, store);
                        // loaded must be true before restoreSelection, which returns 0 while it is
                        // false.
                        loaded = true;
                        setTitle(book.title);
                        tvBook.setText(book.title);
                        // If no saved selection matched any chapter, all chapters without output
                        // are checked instead.
                        if (restoreSelection() == 0) adapter.selectPending();
                        AppLog.step("loadAsync:parse-ok");
                        refreshOverview();
                        AppLog.step("loadAsync:refreshOverview-ok");
                        refreshOutputs();
                        AppLog.step("loadAsync:refreshOutputs-ok");
                        renderState();
                        AppLog.step("loadAsync:done");
                    }
                });
            }
        }, "parse-for-export").start();
    }

    /**
     * Rescans the store off the main thread and then refreshes every view that depends on it.
     * Overlapping calls are merged: while one scan runs, later calls only set rescanAgain, and any
     * after callback passed to them is not run; callers here all pass null.
     */
    private void refreshStoreAsync(final Runnable after) {
        if (store == null) return;
        if (scanning) {
            rescanAgain = true;
            return;
        }
        scanning = true;
        new Thread(new Runnable() {
            @Override public void run() {
                // The scan is synchronized on the store object so this worker does not overlap
                // another scan that locks the same store.
                synchronized (store) {
                    store.scan(false, chapters);
                }
                postSafe(new Runnable() {
                    @Override public void run() {
                        // scanning is cleared on the main thread before the views refresh, so a
                        // rescan requested from the code below can start.
                        scanning = false;
                        if (adapter != null) adapter.refreshFilter();
                        if (outputAdapter != null) {
                            outputAdapter.setData(store == null
                                    ? new ArrayList<ExportStore.Output>()
                                    : store.outputs(chapters));
                        }
                        if (loaded) refreshOverview();
                        refreshTabs();
                        if (after != null) after.run();
                        // One follow-up scan covers all requests that arrived during this one.
                        if (rescanAgain) {
                            rescanAgain = false;
                            refreshStoreAsync(null);
                        }
                    }
                });
            }
        }, "rescan-export").start();
    }

    private void refreshOverview() {
        if (!loaded || book == null) return;
        // The estimate sums the chapters' estimated seconds; the size shown is 44100 bytes per
        // estimated second, so 3 600 s shows as 158 760 000 bytes through humanSize.
        long estSec = 0;
        for (int i = 0; i < chapters.size(); i++) {
            estSec += chapters.get(i).estimateSeconds();
        }
        int done = store == null ? 0 : store.completedCount();
        long bytes = store == null ? 0 : store.totalBytes();
        StringBuilder meta = new StringBuilder();
        meta.append(getString(R.string.book_meta_fmt, book.format, chapters.size()))
                .append(" · ")
                .append(getString(R.string.book_progress_fmt, done, chapters.size()))
                .append('\n')
                .append(getString(R.string.book_estimate_fmt,
                        WavTool.humanDuration(estSec * 1000),
                        WavTool.humanSize(estSec * 44100L)));
        if (bytes > 0) {
            meta.append(" · 已占用 ").append(WavTool.humanSize(bytes));
        }
        tvBookMeta.setText(meta.toString());
        // Calling updateSelection here also saves the selection and refreshes the start button,
        // resume hint and tabs.
        updateSelection();
        refreshQueueDotAndBrief();
    }

    private void updateSelection() {
        if (!loaded) return;
        int checked = adapter.checkedCount();
        long chars = adapter.checkedChars();
        boolean running = ExportState.running;
        TextView startBtn = findViewById(R.id.btn_start);

        // 保存上次选区，下次进来能恢复
        saveSelection();

        // While any run is active the button reads as enqueue, because a new job joins the queue.
        if (running) {
            startBtn.setText(getString(R.string.enqueue_export));
        } else if (checked == 0) {
            // With nothing checked but unfinished chapters left, the button offers to resume them
            // all; startExport then checks them on the first tap.
            int resume = resumePendingCount();
            if (resume > 0) {
                // 一章没勾但还有没做完的 → 按钮变「继续导出」
                startBtn.setBackgroundResource(R.drawable.bg_btn_outline);
                startBtn.setText(getString(R.string.resume_all_fmt, resume));
            } else {
                startBtn.setBackgroundResource(R.drawable.bg_btn_primary);
                startBtn.setText(getString(R.string.start_export));
            }
        } else if (resumePendingOnly(checked) && store != null && store.completedCount() > 0) {
            // 勾选的全是没做完的（=继续导出） → 描边按钮
            startBtn.setBackgroundResource(R.drawable.bg_btn_outline);
            startBtn.setText(getString(R.string.resume_fmt, checked));
        } else {
            startBtn.setBackgroundResource(R.drawable.bg_btn_primary);
            startBtn.setText("开始导出（" + checked + " 章）");
        }
        setSelectionText(getString(R.string.sel_detail_fmt,
                checked, chars, WavTool.humanSize((long) (chars / 5.0 * 44100))) +
                (running ? "（导出进行中）" : ""));
        refreshResumeHint();
        refreshTabs();
        refreshMetaLine();
    }

    /** 上次写入的选区（逗号分隔），没变化就不重复写。 */
    private String lastSavedSelection = "";

    private void saveSelection() {
        // Indices are saved as a comma-joined string only for the change check; Settings gets the
        // raw int array.
        if (!loaded || bookId == null) return;
        try {
            int[] indices = adapter.checkedIndices();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indices.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(indices[i]);
            }
            String csv = sb.toString();
            // Comparing with the last written string skips writes when the selection is unchanged,
            // which matters because every redraw calls this.
            if (csv.equals(lastSavedSelection)) return; // 没变化就不写，省 IO
            lastSavedSelection = csv;
            Settings.saveSelection(this, bookId, indices);
        } catch (Throwable ignored) {
        }
    }

    /** 恢复上次选区。解析完才有 chapters，要在解析完成后调用。 */
    private int restoreSelection() {
        if (!loaded || bookId == null) return 0;
        // Restores by chapter index. hit is how many saved indices the adapter actually applied,
        // which callers use to decide between restoring and the pending-only default.
        int[] indices = Settings.loadSelection(this, bookId);
        if (indices == null || indices.length == 0) return 0;
        int hit = adapter.restoreSelection(indices);
        if (hit > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indices.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(indices[i]);
            }
            // The cache is set to the loaded indices so the next saveSelection does not write the
            // same value back.
            lastSavedSelection = sb.toString();
            AppLog.i("ExportActivity", "恢复上次选区 " + hit + " 章 bookId=" + bookId);
        }
        return hit;
    }

    /** 当前书还没导出的章节数（= 全选时会干的活）。 */
    private int resumePendingCount() {
        // Counts chapters the store does not mark as finished. With no store it returns 0, so the
        // resume paths stay off.
        if (store == null) return 0;
        int n = 0;
        for (int i = 0; i < chapters.size(); i++) {
            if (!store.isCompleted(chapters.get(i).id)) n++;
        }
        return n;
    }

    /** 勾选范围是否全是没做完的（即「继续导出」）。 */
    private boolean resumePendingOnly(int checked) {
        // True only when no checked index points at a finished chapter; indices outside the
        // chapter list are skipped rather than failing.
        if (store == null || checked <= 0) return false;
        int[] indices = adapter.checkedIndices();
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= 0 && indices[i] < chapters.size()
                    && store.isCompleted(chapters.get(indices[i]).id)) {
                return false;
            }
        }
        return true;
    }

    /** 选区下面那行：既有做完的又有没做完的 → 显示续传提示。 */
    private void refreshResumeHint() {
        if (tvResumeHint == null) return;
        // The hint is hidden during a run and until loading finishes, and also when the book has
        // no output yet or nothing left to do.
        if (ExportState.running || !loaded) {
            tvResumeHint.setVisibility(View.GONE);
            return;
        }
        int pending = resumePendingCount();
        int done = store == null ? 0 : store.completedCount();
        if (done <= 0 || pending <= 0) {
            tvResumeHint.setVisibility(View.GONE);
            return;
        }
        // 这次「继续导出」大约要跑多少章
        int toDo = Math.max(pending, adapter.checkedCount());
        tvResumeHint.setText(getString(R.string.resume_hint_fmt,
                ExportState.done > 0 ? ExportState.done : done,
                done, toDo));
        tvResumeHint.setVisibility(View.VISIBLE);
    }

    /**
     * Bound in bindBookViews with the other book views; it stays null in queue mode, which
     * refreshResumeHint checks.
     */
    private TextView tvResumeHint;

    /** 顶部元信息那行：章节数与已完成数。 */
    private void refreshMetaLine() {
        if (tvBookMeta == null || !loaded) return;
        // Uses completedCountLoose rather than completedCount for this line.
        int done = store == null ? 0 : store.completedCountLoose();
        tvBookMeta.setText(getString(R.string.meta_fmt, chapters.size(), done));
    }

    /** 更新标题栏队列小光点（有排队/正在跑就亮）。 */
    private void refreshQueueDot() {
        if (dotQueue == null) return;
        int pending = ExportQueue.pendingCount();
        // The dot is lit when jobs are waiting or any run is active, including one for another
        // book.
        dotQueue.setVisibility(pending > 0 || ExportState.running ? View.VISIBLE : View.GONE);
    }

    /** 刷新队列光点和设置摘要。 */
    private void refreshQueueDotAndBrief() {
        refreshQueueDot();
        updateSettingBrief();
    }

    private void confirmClearQueue() {
        Sheet.confirm(this, getString(R.string.clear_queue),
                "正在跑的这一本不受影响，只清掉后面排着的 "
                        + ExportQueue.pendingCount() + " 个任务。",
                getString(R.string.clear_queue), true, new Runnable() {
                    @Override public void run() {
                        // Clearing is sent as a request; the confirmation text says the running
                        // job keeps going and only waiting jobs are removed.
                        ExportJob.requestClearQueue(ExportActivity.this);
                        refreshQueueDotAndBrief();
                        // The book page is re-rendered only when its views exist, meaning the
                        // activity was opened with a book.
                        if (hasBook && listView != null) {
                            // 清掉排队后刷一下当前页的状态
                            renderState();
                        }
                    }
                });
    }

    private void showJobActions(final ExportJob job, final int position) {
        List<Sheet.Row> rows = new ArrayList<>();
        // Status 1 with a book id offers open and stop, and status 0 offers cancel. The summary
        // row is always added.
        if (job.status == ExportQueue.ST_RUNNING && hasBookId(job.bookId)) {
            rows.add(new Sheet.Row("打开这本书的导出页", job.bookTitle, "open"));
            rows.add(new Sheet.Row("停止当前任务", "当前这一块合成完就停", "stop"));
        } else if (job.status == ExportQueue.ST_PENDING) {
            rows.add(new Sheet.Row("取消这个排队任务", job.bookTitle, "cancel"));
        }
        rows.add(new Sheet.Row("查看结果摘要",
                job.resultSummary.length() == 0 ? "任务还没跑完" : job.resultSummary, "info"));
        if (rows.isEmpty()) {
            rows.add(new Sheet.Row("这个任务没有可执行的操作", "", "none"));
        }
        Sheet.list(this, ExportQueue.statusText(job.status) + " · " + job.bookTitle,
                job.paramSummary(), rows, -1, new Sheet.Callback() {
                    @Override public void onSelected(int index, Sheet.Row row) {
                        if ("stop".equals(row.tag)) {
                            ExportJob.requestStop(ExportActivity.this);
                            toast(getString(R.string.toast_stopping));
                        } else if ("cancel".equals(row.tag)) {
                            // Cancels by the position in the adapter's snapshot and then redraws
                            // the list.
                            ExportQueue.cancelAt(position);
                            queueAdapter.notifyDataSetChanged();
                            refreshQueueDotAndBrief();
                        } else if ("open".equals(row.tag)) {
                            // Opens a new instance of this activity in book mode for the job's
                            // book, rather than switching this one.
                            startActivity(new Intent(ExportActivity.this, ExportActivity.class)
                                    .putExtra("bookId", job.bookId));
                        }
                    }
                });
    }

    /**
     * A job counts as tied to a book only if its id is non-null and non-empty.
     */
    private boolean hasBookId(String id) {
        return id != null && id.length() > 0;
    }

    /**
     * 点导出：校验勾选和权限后确认入队。
     */
    private void startExport() {
        AppLog.step("startExport:点击 loaded=" + loaded);
        if (!loaded) {
            AppLog.step("startExport:还没解析完，直接返回");
            toast("还在解析，请稍候");
            return;
        }
        int[] indices = adapter.checkedIndices();
        AppLog.step("startExport:勾选章节数=" + indices.length);
        // An empty selection is not an error: when unfinished chapters exist they are checked, and
        // the user taps again to confirm what will run.
        if (indices.length == 0) {
            // 没勾选 → 全选剩余未做章节
            int resume = resumePendingCount();
            AppLog.step("startExport:没勾选，可继续的章节数=" + resume);
            if (resume > 0) {
                adapter.selectPending();
                updateSelection();
                toast(getString(R.string.resume_all_fmt, resume) + "，已帮你全选，再点一次开始");
            } else {
                toast("一章都没选，而且没有可继续的章节了");
            }
            return;
        }

        // Public sync is wanted only when the setting is on and the system does not need the
        // legacy storage permission.
        boolean wantPublic = Settings.syncPublic(this)
                && !MediaStorePublisher.needsLegacyPermission();
        AppLog.step("startExport:准备提交 章节数=" + indices.length + " 同步到公共目录=" + wantPublic);

        // 同步到公共目录需要存储权限：先要权限再入队
        if (wantPublic && MediaStorePublisher.needsLegacyPermission()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            AppLog.step("startExport:缺存储权限，先申请");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            toast("授权后请再点一次「开始导出」");
            return;
        }

        // applyDefaults fills the job's synthesis parameters; confirmAndRun later reads its engine
        // package and parameter summary from it.
        ExportJob job = new ExportJob(bookId, book.title, indices, wantPublic)
                .applyDefaults(this);

        // 先停掉试听，把引擎让给导出
        stopPreview();

        // 同一本书已经在跑 → 确认后追加队尾
        if (ExportState.running && bookId.equals(ExportState.bookId)) {
            AppLog.step("startExport:同书已在跑，询问是否排队");
            Sheet.confirm(this, "再排一个任务？",
                    "《" + book.title + "》已经在导出中，再加一个任务会排到它后面跑。",
                    getString(R.string.enqueue_export), false, new Runnable() {
                        @Override public void run() { enqueueJob(job); }
                    });
            return;
        }

        confirmAndRun(job);
    }

    /** 估算 → 说清楚后台续跑 + 插电 → 入队。 */
    private void confirmAndRun(final ExportJob job) {
        long charCount = 0;
        for (int i = 0; i < job.indices.length; i++) {
            // Job indices are chapter positions in the full list, so they index chapters directly.
            Chapter c = chapters.get(job.indices[i]);
            if (c != null) charCount += c.length();
        }
        // Assumes five characters per second of speech: 10 000 characters give 2 000 000 ms, about
        // 33 minutes.
        long estMs = (long) (charCount / 5.0 * 1000);
        String estText = WavTool.humanDuration(estMs);
        String engineName = TtsCatalog.engineLabel(this, job.enginePkg);
        int pending = ExportQueue.pendingCount();
        String msg = "预计要跑 " + estText + "（合成是实时的）。\n"
                + "已完成的章节会自动跳过。\n"
                + "息屏和退出本页面都不会中断，建议插电挂机。"
                + "\n\n引擎：" + engineName
                + "\n参数：" + job.paramSummary();
        if (job.syncPublic) {
            msg += "\n成品会同时出现在「音乐/ObtaNo」和「下载/ObtaNo」";
        }
        if (pending > 0) {
            msg += "\n\n队列里还有 " + pending + " 个任务，这个排到最末。";
        }
        Sheet.confirm(this, "导出 " + job.indices.length + " 章", msg,
                ExportState.running ? getString(R.string.enqueue_export)
                        : getString(R.string.ok),
                false, new Runnable() {
                    @Override public void run() { enqueueJob(job); }
                });
    }

    /** 入队并拉起 Service，开始轮询状态。 */
    private void enqueueJob(ExportJob job) {
        // The job is queued first and then handed to the service, so the queue already holds it
        // when the service starts.
        long id = ExportQueue.enqueue(job);
        AppLog.step("enqueueJob:任务已入队 #" + id + " 章节数=" + job.indices.length
                + " 队列长度=" + ExportQueue.pendingCount());
        ExportJob.start(this, job);
        if (ExportState.running) {
            // The queue number shown is the pending count plus one.
            toast(getString(R.string.toast_enqueued, ExportQueue.pendingCount() + 1));
        } else {
            toast(getString(R.string.toast_started));
        }
        AppLog.i("ExportActivity", "提交任务 #" + id + " 给 Service");
        refreshQueueDotAndBrief();
        // Polling starts at once so the page picks up the service's progress within 500 ms.
        startPolling();
    }

    /* ===== 授权回调 ===== */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code REQ_TREE is handled; SafExport.handleResult
        // returns the folder name, or null when nothing was stored.
        if (requestCode == SafExport.REQ_TREE && resultCode == RESULT_OK) {
            String name = SafExport.handleResult(this, data);
            if (name != null) {
                syncSettingsToUi();
                toast("自定义目录已设置：" + name);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // On grant the user taps start again, since the job was never queued before the
            // permission request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toast("已授权，请再点一次「开始导出」");
            } else {
                // On denial the sync setting is turned off and the checkbox follows, so the next
                // start does not ask again.
                Settings.setSyncPublic(this, false);
                if (chkSync != null) chkSync.setChecked(false);
                toast("未授权，改为只导出到 App 专属目录");
            }
        }
    }

    /* ===== 状态视图 ===== */

    private void renderState() {
        // The preview lock is re-evaluated on every render, including each poll tick, and any
        // render failure is logged so the page stays usable.
        try {
            syncPreviewLock();          // 试听按钮禁用态：跟着导出/自检联动
            doRenderState();
        } catch (Throwable t) {
            AppLog.e("ExportActivity", "渲染异常（已忽略，页面继续可用）", t);
        }
    }

    private void doRenderState() {
        // In queue mode every render goes to the queue panel.
        if (!hasBook) {
            renderCenter();
            return;
        }
        AppLog.step("renderState:running=" + ExportState.running
                + " finishedFor=" + (ExportState.finishedFor.length() > 0)
                + " hasBook=" + hasBook);
        if (ExportState.running) {
            renderRunning();
            // This is what keeps the poll loop going: each running render schedules the next tick
            // 500 ms later.
            startPolling();
        } else {
            stopPolling();
            // A finished marker for this book is shown once: it is consumed right after
            // renderFinished, and the store is rescanned to pick up the new files.
            if (ExportState.finishedFor(bookId)) {
                renderFinished();
                // 消费掉内存里的完成标记，防止之后反复触发 renderFinished
                ExportState.finishedFor = "";
                // Clears the exporting highlight in the chapter list, since no chapter of this
                // book is being synthesised any more.
                adapter.setExportingId("");
                refreshStoreAsync(null);
            } else if (loaded) {
                renderIdle();
            }
            refreshQueueDotAndBrief();
        }
        // The queue view opened from this book page follows every render as well.
        if (panelCenter.getVisibility() == View.VISIBLE) renderCenter();
    }

    private void renderIdle() {
        int done = store == null ? 0 : store.completedCount();
        int pending = 0;
        // Chapters without a store count as pending, so the message is still correct before the
        // store exists.
        for (int i = 0; i < chapters.size(); i++) {
            if (store == null || !store.isCompleted(chapters.get(i).id)) pending++;
        }
        setPercent("");
        setFailEntry(false);
        setStat(done, 0, getString(R.string.stat_eta_unknown));

        int queuedForBook = countQueuedForBook();
        // Queued jobs for this book take priority over the done and idle texts, so a submitted job
        // that has not started yet never looks idle.
        if (queuedForBook > 0) {
            // 已经提交但还排着队，没轮到它开跑——给用户一个明确的「等待中」提示
            setStatus(R.drawable.bg_badge_partial, getString(R.string.st_queued),
                    queuedForBook + " 个任务还在队列里等你开始导出（已完成 " + done + " 章，继续跑会跳过它们）");
        } else if (done > 0) {
            setStatus(R.drawable.bg_badge_done, getString(R.string.st_done),
                    "已有 " + done + " 章成品，未导出的 " + pending + " 章");
        } else {
            setStatus(R.drawable.bg_badge_idle, getString(R.string.st_idle),
                    chapters.size() + " 章，一章都还没导出");
        }
        // The idle bar is all or nothing: full when any chapter is finished, empty otherwise.
        applyProgress(done > 0 ? 100 : 0);
        updateSelection();
    }

    /** 当前书在队列里还排队/在跑的任务数。 */
    private int countQueuedForBook() {
        if (!hasBook || !hasBookId(bookId)) return 0;
        try {
            // Works on a snapshot and counts only this book's jobs with status 0 or 1. Any failure
            // is treated as zero, so the idle view still renders.
            List<ExportJob> snap = ExportQueue.snapshot();
            if (snap == null) return 0;
            int n = 0;
            for (int i = 0; i < snap.size(); i++) {
                ExportJob j = snap.get(i);
                if (j == null) continue;
                if (!bookId.equals(j.bookId)) continue;
                // 排队(0)/在跑(1) 都算等待
                if (j.status == ExportQueue.ST_PENDING || j.status == ExportQueue.ST_RUNNING) n++;
            }
            return n;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private void renderFinished() {
        // A run counts as failed when it was flagged as failed or produced no chapter.
        boolean hasFail = ExportState.failedRun || ExportState.done == 0;
        setPercent("");
        applyProgress(ExportState.percent());
        setStat(ExportState.done, ExportState.failed, getString(R.string.stat_eta_unknown));
        // Stopped is checked first, so a run stopped before finishing a chapter shows as stopped
        // rather than as failed.
        if (ExportState.stopped) {
            setStatus(R.drawable.bg_badge_idle, getString(R.string.st_stopped),
                    "已完成 " + ExportState.done + " 章，随时可以接着跑");
            setFailEntry(false);
        } else if (hasFail) {
            setStatus(R.drawable.bg_badge_fail, getString(R.string.st_fail),
                    "卡在：" + (ExportState.stage.length() == 0 ? "未知步骤" : ExportState.stage));
            setFailEntry(true);
        } else if (ExportState.failed > 0) {
            setStatus(R.drawable.bg_badge_partial, getString(R.string.st_partial),
                    ExportState.done + " 章成功 · " + ExportState.failed + " 章失败");
            setFailEntry(true);
        } else {
            setStatus(R.drawable.bg_badge_done, getString(R.string.st_done),
                    ExportState.done + " 章全部合成完毕");
            setFailEntry(false);
        }
        // 有成品且没失败时，从「章节」tab 切到「成品」tab
        if (ExportState.done > 0 && loaded) {
            refreshOutputs();
            if (tab == 0 && !hasFail) {
                setTab(1);
            }
        }
        updateSelection();
    }

    private void renderRunning() {
        // Compares the running book with this page's book. When another book is running, this page
        // only shows that run's progress and does not mark chapters.
        boolean ownThis = ExportState.bookId.equals(bookId);
        // A non-positive ETA is shown as unknown.
        long etaMs = ExportState.etaMs();
        setStat(ExportState.done, ExportState.failed,
                etaMs > 0 ? WavTool.humanDuration(etaMs) : getString(R.string.stat_eta_unknown));
        setFailEntry(ExportState.failed > 0);

        setPercent(ExportState.percent() + "%");
        applyProgress(ExportState.percent());
        if (!ownThis) {
            // 别本书在跑：状态说清楚，不锁本书列表，挑了也是进队列
            setStatus(R.drawable.bg_badge_running, getString(R.string.st_other_book),
                    "《" + ExportState.bookTitle + "》 " + ExportState.done + "/" + ExportState.total + " 章");
            return;
        }
        StringBuilder cur = new StringBuilder();
        if (ExportState.stage.length() > 0) cur.append(ExportState.stage);
        if (ExportState.currentChapter.length() > 0) {
            if (cur.length() > 0) cur.append(" · ");
            cur.append("《").append(ExportState.currentChapter).append("》");
        }
        // Chunk numbers are shown 1-based: chunkIndex 0 of 4 reads "1/4". Attempts above 1 add the
        // retry number.
        if (ExportState.chunkTotal > 0) {
            cur.append("（块 ").append(ExportState.chunkIndex + 1).append("/").append(ExportState.chunkTotal);
            if (ExportState.attempt > 1) cur.append(" · 重试 ").append(ExportState.attempt);
            cur.append("）");
        }
        setStatus(R.drawable.bg_badge_running, getString(R.string.st_running), cur.toString());
        setStatDone(ExportState.done + "/" + ExportState.total);
        // Marks the chapter being synthesised in the list; currentExportingId maps a null id to
        // empty.
        adapter.setExportingId(currentExportingId());
        updateSelection();

        // Rescans only when the done count changes, so disk is read once per finished chapter
        // instead of once per tick.
        if (ExportState.done != lastDone) {
            lastDone = ExportState.done;
            refreshStoreAsync(null);
        }
    }

    /** 队列中心视图：跑的+排的+刚跑完没收走的。 */
    private void renderCenter() {
        // The queue list is refreshed from a snapshot on every render, so it follows the queue
        // while polling runs.
        queueAdapter.setJobs(ExportQueue.snapshot());
        if (ExportState.running) {
            tvCenterStatus.setText("正在导出《" + ExportState.bookTitle + "》  " + ExportState.percent() + "%");
            centerProgress.setProgress(ExportState.percent());
            StringBuilder sb = new StringBuilder();
            if (ExportState.currentChapter.length() > 0) {
                sb.append("当前：").append(ExportState.currentChapter).append('\n');
            }
            sb.append("完成 ").append(ExportState.done).append(" / 失败 ").append(ExportState.failed)
                    .append(" / 跳过 ").append(ExportState.skipped)
                    .append(" / 共 ").append(ExportState.total).append(" 章").append('\n');
            sb.append("已产出 ").append(WavTool.humanDuration(ExportState.producedMillis))
                    .append(" / ").append(WavTool.humanSize(ExportState.producedBytes)).append('\n');
            long etaMs = ExportState.etaMs();
            if (etaMs > 0) {
                sb.append("预计剩余 ").append(WavTool.humanDuration(etaMs)).append('\n');
            }
            if (ExportState.engineLabel.length() > 0) {
                sb.append("引擎：").append(ExportState.engineLabel).append('\n');
            }
            sb.append("队列还剩 ").append(ExportQueue.pendingCount()).append(" 个任务");
            tvCenterDetail.setText(sb.toString());
            startPolling();
        } else {
            stopPolling();
            centerProgress.setProgress(0);
            // 刚跑完：显示收口摘要，看一次就清掉
            if (ExportState.finished) {
                boolean hasFail = ExportState.failedRun || ExportState.done == 0;
                tvCenterStatus.setText(ExportState.stopped ? getString(R.string.st_stopped)
                        : hasFail ? getString(R.string.st_fail) : "全部导出完成");
                tvCenterDetail.setText(hasFail
                        ? ExportState.summary + "\n\n卡在哪一步：" + ExportState.stage
                        : ExportState.summary);
                ExportState.finished = false;
            } else {
                // With no run and no fresh summary, the text depends only on how many records the
                // queue holds.
                int total = ExportQueue.totalCount();
                if (total == 0) {
                    tvCenterStatus.setText("队列是空的。回书架选一本书，点「导出音频」就能开始。");
                    tvCenterDetail.setText("");
                } else {
                    tvCenterStatus.setText("没有正在跑的任务。共 " + total + " 条记录，已完成 "
                            + ExportQueue.finishedCount() + " 条。");
                    tvCenterDetail.setText("");
                }
            }
        }
    }

    private String currentExportingId() {
        return ExportState.currentChapterId == null ? "" : ExportState.currentChapterId;
    }

    /* ===== 轮询 ===== */

    private void startPolling() {
        // Any pending tick is removed before posting, so repeated calls keep only one poll
        // scheduled.
        main.removeCallbacks(poller);
        main.postDelayed(poller, 500);
    }

    private void stopPolling() {
        main.removeCallbacks(poller);
    }

    /**
     * Posts a task to the main thread and logs any exception from it, so a failed background
     * handoff does not crash the activity.
     */
    private void postSafe(final Runnable task) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    AppLog.step("ExportActivity:后台回帖崩了 " + t.getClass().getName() + " " + t.getMessage());
                    AppLog.e("ExportActivity", "后台回帖异常", t);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.step("ExportActivity.onResume:begin");
        try {
            // While a run is active the first render comes from the poll after 500 ms; otherwise
            // the page renders at once.
            if (ExportState.running) {
                startPolling();
            } else {
                renderState();
            }
            // Output files may have changed while the page was away, so a loaded book page rescans
            // its store on every resume.
            if (hasBook && loaded && store != null) refreshStoreAsync(null);
            // Back from the overlay permission page, an open settings sheet shows the new state.
            syncFloatingUi();
            // A book page opened on top had taken the shared player; this page takes it back.
            if (playerListener != null) AudioPlayer.get().setListener(playerListener);
        } catch (Throwable t) {
            AppLog.step("ExportActivity.onResume:崩了 " + t.getClass().getName() + " " + t.getMessage());
            AppLog.e("ExportActivity", "onResume 异常", t);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the page is hidden; onResume starts it again.
        stopPolling();
        // 离开页面时停掉播放，免得页面都看不见了还在响
        if (playbar != null) stopPlayback();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        // Clears the shared player's listener so it no longer calls into this destroyed activity's
        // views; another page's listener stays.
        AudioPlayer.get().clearListener(playerListener);
        releasePreview();  // 引擎也放掉，免得泄漏资源
        super.onDestroy();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a badge background to its glyph; idle and any unknown resource both get the hollow
     * circle.
     */
    private static String badgeTextFor(int res) {
        switch (res) {
            case R.drawable.bg_badge_running: return "▶";
            case R.drawable.bg_badge_done:    return "✓";
            case R.drawable.bg_badge_partial: return "!";
            case R.drawable.bg_badge_fail:    return "✕";
            case R.drawable.bg_badge_idle:
            default:                          return "○";
        }
    }

    /**
     * Clamps v into lo..hi: clamp(30, 0, 25) gives 25 and clamp(-2, 0, 25) gives 0.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /* ===== 队列适配器 ===== */

    private final class QueueAdapter extends BaseAdapter {
        /**
         * Holds a copy of the last queue snapshot; positions in click handlers refer to this list,
         * not to the live queue.
         */
        private final List<ExportJob> jobs = new ArrayList<>();

        void setJobs(List<ExportJob> src) {
            jobs.clear();
            jobs.addAll(src);
            notifyDataSetChanged();
        }

        ExportJob jobAt(int position) {
            return position >= 0 && position < jobs.size() ? jobs.get(position) : null;
        }

        @Override public int getCount() { return jobs.size(); }
        @Override public Object getItem(int position) { return jobs.get(position); }
        /**
         * Uses the job id as the row id, unlike the outputs list, which uses the position.
         */
        @Override public long getItemId(int position) { return jobs.get(position).jobId; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ExportJob job = jobs.get(position);
            TextView t1 = convertView.findViewById(android.R.id.text1);
            TextView t2 = convertView.findViewById(android.R.id.text2);
            t1.setText("#" + job.jobId + "  " + job.bookTitle + "  ·  " + ExportQueue.statusText(job.status));
            t2.setText(job.chapterCount() + " 章 · " + job.paramSummary());
            return convertView;
        }
    }

    /* ===== 成品适配器 ===== */

    private final class OutputAdapter extends BaseAdapter {
        /**
         * Holds the outputs shown on the outputs tab and also decides whether the list or the
         * empty placeholder is visible.
         */
        private final List<ExportStore.Output> items = new ArrayList<>();
        private final LayoutInflater inflater = LayoutInflater.from(ExportActivity.this);

        void setData(List<ExportStore.Output> src) {
            items.clear();
            // A null source is treated as empty, which shows the placeholder on the outputs tab.
            if (src != null) items.addAll(src);
            notifyDataSetChanged();
            boolean empty = items.isEmpty();
            // The list and the placeholder are shown only on the outputs tab, so filling this list
            // while on the chapter tab does not cover the chapter list.
            if (listOutputs != null) {
                listOutputs.setVisibility(empty || tab != 1 ? View.GONE : View.VISIBLE);
            }
            if (outputEmpty != null) {
                outputEmpty.setVisibility(empty && tab == 1 ? View.VISIBLE : View.GONE);
            }
        }

        int count() { return items.size(); }

        ExportStore.Output outputAt(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        File fileAt(int position) {
            ExportStore.Output o = outputAt(position);
            return o == null ? null : o.file;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView seq, title, meta, play, more;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_output, parent, false);
                seq = convertView.findViewById(R.id.out_seq);
                title = convertView.findViewById(R.id.out_title);
                meta = convertView.findViewById(R.id.out_meta);
                play = convertView.findViewById(R.id.out_play);
                more = convertView.findViewById(R.id.out_more);
            } else {
                seq = convertView.findViewById(R.id.out_seq);
                title = convertView.findViewById(R.id.out_title);
                meta = convertView.findViewById(R.id.out_meta);
                play = convertView.findViewById(R.id.out_play);
                more = convertView.findViewById(R.id.out_more);
            }
            final ExportStore.Output o = items.get(position);
            // The sequence number is the zero-based chapter index plus one, padded to two digits:
            // index 4 shows "05".
            seq.setText(String.format(Locale.US, "%02d", o.chapter.index + 1));
            title.setText(o.chapter.title);
            // Each bind reads the WAV header to get the duration for the row.
            WavTool.Info info = WavTool.probe(o.file);
            meta.setText(getString(R.string.output_meta,
                    WavTool.humanSize(o.file.length()),
                    WavTool.humanDuration(info.millis())));
            // A row shows the pause glyph only when its file is the play bar's file and the player
            // is actually playing.
            boolean playing = playingPath.equals(o.file.getAbsolutePath())
                    && AudioPlayer.get().isPlaying();
            play.setText(playing ? "❚❚" : getString(R.string.output_play));
            // Click listeners are set on every bind, so recycled rows always act on the output
            // they currently show.
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { playOutput(o.file); }
            });
            more.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { showOutputActions(o); }
            });
            return convertView;
        }
    }
}
