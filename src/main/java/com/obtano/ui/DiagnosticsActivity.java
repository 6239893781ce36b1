/*
 * Shows the app's diagnostic log: it pulls entries from AppLog, filtered by a minimum level and a
 * search keyword, and lists the newest 600 with a settings panel scrolled in below them. The level
 * chips, the search box and the advanced log-level picker all change minLevel or keyword and then
 * call refresh(), which takes a fresh snapshot each time. Copy-all and export do their AppLog work
 * on a background thread and return to the UI thread through runOnUiThread. share() sends only the
 * file that the last successful export left in lastExport. The other advanced rows save tuning
 * values to Settings through Sheet pickers.
 */
package com.obtano.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.R;
import com.obtano.util.AppLog;
import com.obtano.util.Settings;
import com.obtano.util.WavTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 诊断日志页：查看、筛选、复制、导出、发送，以及高级设置（合块字数 / 超时余量 / 重试上限 / 逐块回调 / 日志级别）。
 */
public class DiagnosticsActivity extends Activity {

    /**
     * Caps only the rows in the list, not copy or export; with 1000 matching entries, refresh()
     * shows indexes 400 to 999.
     */
    private static final int LOG_MAX = 600;

    private TextView tvSysinfo, tvCount;
    private EditText etSearch;
    private ListView listLog;
    private LogAdapter logAdapter;
    /**
     * Set only after a successful export and reset to null when the log is cleared; share()
     * refuses to run while it is null.
     */
    private File lastExport;
    /**
     * Log level threshold from 3 to 6, matching levelName(); onCreate overwrites this default with
     * the stored level.
     */
    private int minLevel = AppLog.INFO;
    /**
     * Passed as-is to AppLog.snapshot, dump and writeTo; the empty string is the starting value
     * before any typing.
     */
    private String keyword = "";
    /**
     * Kept as one instance so scheduleRefresh() can cancel the pending post by identity before it
     * posts again.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() { refresh(); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any AppLog read below (header, count, snapshot), so the first refresh sees
        // an initialised log.
        AppLog.init(this);
        setContentView(R.layout.activity_diagnostics);
        setTitle(R.string.title_diagnostics);

        tvSysinfo = findViewById(R.id.tv_sysinfo);
        tvCount = findViewById(R.id.tv_count);
        etSearch = findViewById(R.id.et_search);
        listLog = findViewById(R.id.list_log);

        final TextView chipAll = findViewById(R.id.chip_all);
        final TextView chipInfo = findViewById(R.id.chip_info);
        final TextView chipWarn = findViewById(R.id.chip_warn);
        final TextView chipError = findViewById(R.id.chip_error);

        // 高级设置作为列表的页脚，随日志一起滚动。
        View adv = LayoutInflater.from(this).inflate(R.layout.diag_advanced, null);
        // Added before setAdapter, which older ListView versions require for footers; the footer
        // takes the position just past the last entry.
        listLog.addFooterView(adv);
        bindAdvanced(adv);

        logAdapter = new LogAdapter();
        listLog.setAdapter(logAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Guards against a null Editable so keyword is never null when it reaches AppLog.
                keyword = s == null ? "" : s.toString();
                scheduleRefresh();
            }
        });

        // Each chip passes a fixed level: All=3, Info=4, Warn=5, Error=6, the same values
        // levelName() knows.
        chipAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLevel(AppLog.DEBUG, chipAll, chipInfo, chipWarn, chipError); }
        });
        chipInfo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLevel(AppLog.INFO, chipAll, chipInfo, chipWarn, chipError); }
        });
        chipWarn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLevel(AppLog.WARN, chipAll, chipInfo, chipWarn, chipError); }
        });
        chipError.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLevel(AppLog.ERROR, chipAll, chipInfo, chipWarn, chipError); }
        });

        // The stored level replaces the default of 4, then the chips are painted to match it
        // before the first refresh.
        minLevel = Settings.logLevel(this);
        applyLevelChips(chipAll, chipInfo, chipWarn, chipError);

        findViewById(R.id.btn_copy_all).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copyAll(); }
        });
        findViewById(R.id.btn_md).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { export(true); }
        });
        findViewById(R.id.btn_txt).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { export(false); }
        });
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { share(); }
        });
        findViewById(R.id.btn_clear_log).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After the user confirms, the callback clears AppLog, drops lastExport so share()
                // asks for a new export, and rebuilds the list.
                Sheet.confirm(DiagnosticsActivity.this, getString(R.string.diag_clear),
                        "会同时清掉文件里的历史日志，确定？", getString(R.string.diag_clear), true,
                        new Runnable() {
                            @Override public void run() {
                                AppLog.clear();
                                lastExport = null;
                                refresh();
                                toast(getString(R.string.diag_cleared));
                            }
                        });
            }
        });
        // Clicks on the footer give a position equal to the entry count; entryAt() returns null
        // there, so copyLogLine does nothing.
        listLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                copyLogLine(position);
            }
        });

        // Header text plus the in-memory entry count and the log file size on disk; refresh()
        // rewrites the same text each time.
        tvSysinfo.setText(AppLog.header() + "内存条目 " + AppLog.count()
                + " · 文件占用 " + WavTool.humanSize(AppLog.fileSize()));
        refresh();
    }

    private void setLevel(int level, TextView all, TextView info, TextView warn, TextView error) {
        minLevel = level;
        // Saves the level to Settings so the next visit, and the advanced log-level row, start
        // from it.
        Settings.setLogLevel(this, level);  // 顺手记着，下次打开还是这个级别
        applyLevelChips(all, info, warn, error);
        refresh();
    }

    private void applyLevelChips(TextView all, TextView info, TextView warn, TextView error) {
        // "All" stays selected for any level of 3 or below, while the others need an exact match,
        // so levels 3 to 6 always light exactly one chip.
        all.setSelected(minLevel <= AppLog.DEBUG);
        info.setSelected(minLevel == AppLog.INFO);
        warn.setSelected(minLevel == AppLog.WARN);
        error.setSelected(minLevel == AppLog.ERROR);
        int normal = getResources().getColor(R.color.text_main);
        // The selected chip gets opaque white text; the rest use the theme's main text color.
        all.setTextColor(all.isSelected() ? 0xFFFFFFFF : normal);
        info.setTextColor(info.isSelected() ? 0xFFFFFFFF : normal);
        warn.setTextColor(warn.isSelected() ? 0xFFFFFFFF : normal);
        error.setTextColor(error.isSelected() ? 0xFFFFFFFF : normal);
    }

    /** 搜索框输入时防抖，避免每敲一个字都重算列表。 */
    private void scheduleRefresh() {
        // Debounce: each keystroke cancels the pending refresh and posts a new one, so typing
        // "abc" quickly gives one refresh 200 ms after the last key.
        listLog.removeCallbacks(refresher);
        listLog.postDelayed(refresher, 200);
    }

    private void refresh() {
        // A filtered snapshot in oldest-to-newest order; only its tail is copied into the adapter.
        List<AppLog.Entry> snap = AppLog.snapshot(minLevel, keyword);
        List<AppLog.Entry> shown = new ArrayList<AppLog.Entry>();
        // Start index is size minus LOG_MAX, floored at 0: 250 entries show all 250, 900 entries
        // show indexes 300 to 899.
        for (int i = Math.max(0, snap.size() - LOG_MAX); i < snap.size(); i++) shown.add(snap.get(i));
        logAdapter.setEntries(shown);
        // The count is the full number of matches; the note is added only when the list holds
        // fewer than that.
        tvCount.setText(getString(R.string.diag_count, snap.size())
                + (snap.size() > LOG_MAX ? "（界面显示最后 " + LOG_MAX + " 条，导出是全部）" : ""));
        tvSysinfo.setText(AppLog.header() + "内存条目 " + AppLog.count()
                + " · 文件占用 " + WavTool.humanSize(AppLog.fileSize()));
    }

    /**
     * Puts one entry on the clipboard as a single line, unlike the two-line layout used in the
     * list.
     */
    private void copyLogLine(int position) {
        AppLog.Entry e = logAdapter.entryAt(position);
        if (e == null) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // With no clipboard service the click is silently ignored, with no toast.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("log",
                e.timeText() + " " + e.levelName() + "/" + e.tag + " " + e.msg));
        toast("已复制这行日志");
    }

    // ====== 一键复制整份日志 ======

    /**
     * 复制到剪贴板的上限：超过就只复制「关键部分」，并在头部明确说明，不让用户以为是完整的。
     */
    private static final int CLIP_LIMIT = 8000;

    /**
     * Dumps the filtered log on a "copy-log" worker thread, trims it, then sets the clipboard on
     * the UI thread, because the clipboard and toasts need that thread.
     */
    private void copyAll() {
        new Thread(new Runnable() {
            @Override public void run() {
                String full = AppLog.dump(minLevel, keyword);
                final String clip = trimForClipboard(full);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // Clipboard failures are reported in a toast instead of crashing,
                        // including any exception thrown by setPrimaryClip.
                        if (cm == null) { toast(getString(R.string.diag_copy_failed, "拿不到剪贴板")); return; }
                        try {
                            cm.setPrimaryClip(ClipData.newPlainText("obtano-log", clip));
                        } catch (Throwable t) {
                            toast(getString(R.string.diag_copy_failed, t.getMessage()));
                            return;
                        }
                        // Reported size is the byte length in the default charset, not the
                        // character count that CLIP_LIMIT checks.
                        String size = WavTool.humanSize(clip.getBytes().length);
                        toast(getString(R.string.diag_copied, size));
                        // Logged after the dump, so this entry never appears in the copied text.
                        AppLog.i("Diagnostics", "一键复制日志 " + size);
                        // trimForClipboard returns the same string when it is within the limit, so
                        // a shorter result means it was trimmed and the user is told.
                        if (clip.length() < full.length()) {
                            Sheet.confirm(DiagnosticsActivity.this,
                                    "日志太长，只复制了关键部分",
                                    "完整日志有 " + WavTool.humanSize(full.getBytes().length)
                                            + "，剪贴板放不下。\n\n"
                                            + "已经优先保留：设备信息、崩溃现场、最后 200 条。\n"
                                            + "要完整版请点「导出 Markdown」拿文件。",
                                    getString(R.string.ok), false, null);
                        }
                    }
                });
            }
        }, "copy-log").start();
    }

    /**
     * 过长时只要「关键日志」：头部信息 + 最新至多 200 条；没有条目时退回截取全文末尾。
     */
    private String trimForClipboard(String full) {
        // The limit counts Java chars; text of up to 8000 chars is returned unchanged.
        if (full == null || full.length() <= CLIP_LIMIT) return full;
        List<AppLog.Entry> all = AppLog.snapshot(minLevel, keyword);
        // With no matching entries, falls back to the last 8000 chars of the dump.
        if (all == null || all.isEmpty()) return full.substring(full.length() - CLIP_LIMIT);
        // Starts from at most the newest 200 entries: 350 matches give keepTail 200, 120 matches
        // give 120.
        int keepTail = Math.min(all.size(), 200);
        String head = AppLog.header();
        String clip;
        // While the copy is over the limit the oldest kept entry goes, so the header, the note and
        // the newest entry always stay.
        while (true) {
            List<AppLog.Entry> tail = all.subList(all.size() - keepTail, all.size());
            String body = AppLog.toMarkdown(tail);
            String note = "\n\n> ⚠ 日志过长，中间部分已省略，保留最后 " + keepTail
                    + " 条。完整版请导出文件。\n";
            // The header comes first, then the omission note, then the Markdown of the kept
            // entries.
            clip = head + note + body;
            if (clip.length() <= CLIP_LIMIT || keepTail == 1) break;
            keepTail--;
        }
        // Only a single kept entry too long for the limit is cut at its end.
        if (clip.length() > CLIP_LIMIT) clip = clip.substring(0, CLIP_LIMIT);
        return clip;
    }

    // ====== 导出与分享 ======

    private File exportDir() {
        // Uses the app's external Documents folder on API 19 and up, then the app's external files
        // root, then internal storage, and creates a "diag" subfolder in the first one that
        // exists.
        File base = Build.VERSION.SDK_INT >= 19
                ? getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : null;
        if (base == null) base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        File d = new File(base, "diag");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private void export(boolean markdown) {
        // The file name carries a timestamp down to the second, with .md or .txt chosen by the
        // markdown flag.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
        final File target = new File(exportDir(),
                "obtano-log-" + stamp + (markdown ? ".md" : ".txt"));
        new Thread(new Runnable() {
            @Override public void run() {
                // writeTo runs on the "export-log" thread with the filter in force when it runs,
                // and its boolean result picks which branch runs on the UI thread.
                final boolean ok = AppLog.writeTo(target, markdown, minLevel, keyword);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (ok) {
                            // Set only on success and on the UI thread, so share() never sees a
                            // file that failed to write.
                            lastExport = target;
                            String path = target.getAbsolutePath();
                            AppLog.i("Diagnostics", "导出日志到 " + path);
                            Sheet.confirm(DiagnosticsActivity.this, "日志已导出",
                                    getString(R.string.diag_exported, path)
                                            + "\n\n要现在分享出去吗？点「分享」，也可以点「复制路径」"
                                            + "自己用文件管理器拿。",
                                    getString(R.string.diag_share), false, new Runnable() {
                                        @Override public void run() { share(); }
                                    });
                            // The absolute path is also put on the clipboard, which is what the
                            // dialog's "copy path" hint refers to.
                            ClipboardManager cm =
                                    (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (cm != null) {
                                cm.setPrimaryClip(ClipData.newPlainText("path", target.getAbsolutePath()));
                            }
                        } else {
                            toast(getString(R.string.diag_export_failed, "写文件失败"));
                        }
                    }
                });
            }
        }, "export-log").start();
    }

    private void share() {
        // Also checks the file still exists, since it may have been removed after export.
        if (lastExport == null || !lastExport.isFile()) {
            toast("先点「导出 Markdown」或「导出 TXT」生成文件");
            return;
        }
        Uri uri;
        try {
            // Only the file name goes into the content URI; turning it back into the file is left
            // to whatever serves that authority.
            uri = Uri.parse("content://com.obtano.diag/" + lastExport.getName());
        } catch (Exception e) {
            toast(getString(R.string.diag_export_failed, e.getMessage()));
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        // MIME type follows the extension that export() gave the file.
        share.setType(lastExport.getName().endsWith(".md") ? "text/markdown" : "text/plain");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, "听书导出 · 诊断日志");
        // Grants the receiving app read access to the content URI for this share.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A chooser is always shown; if no app can take it, the exception is caught and the
            // user gets a toast.
            startActivity(Intent.createChooser(share, getString(R.string.diag_share)));
        } catch (Exception e) {
            toast("没有可以接收文件的应用");
        }
    }

    // ====== 高级设置 ======

    private void bindAdvanced(View root) {
        // 显示当前值
        final TextView tvChunk = root.findViewById(R.id.tv_chunk_value);
        final TextView tvSlack = root.findViewById(R.id.tv_slack_value);
        final TextView tvAttempts = root.findViewById(R.id.tv_attempts_value);
        final TextView tvVerbose = root.findViewById(R.id.tv_verbose_value);
        final TextView tvLevel = root.findViewById(R.id.tv_loglevel_value);

        // Each value label is filled from Settings when the screen opens and updated again by each
        // row's callback after a pick.
        tvChunk.setText(Settings.chunkBudget(this) + " 字/块");
        tvSlack.setText("×" + Settings.timeoutSlack(this));
        tvAttempts.setText(Settings.maxAttempts(this) + " 次");
        tvVerbose.setText(Settings.verboseTts(this) ? "开" : "关");
        tvLevel.setText(levelName(Settings.logLevel(this)));

        root.findViewById(R.id.row_chunk).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Fixed choices; pickNumber preselects the stored value, or the first option if
                // the stored value is not in the list.
                final int[] opts = new int[]{800, 1500, 2500, 3500};
                pickNumber(getString(R.string.advanced_chunk),
                        getString(R.string.advanced_chunk_desc), opts,
                        Settings.chunkBudget(DiagnosticsActivity.this), new OnPicked() {
                            @Override public void onPicked(int v) {
                                Settings.setChunkBudget(DiagnosticsActivity.this, v);
                                tvChunk.setText(v + " 字/块");
                                AppLog.i("Diagnostics", "调整单块字数 → " + v);
                            }
                        });
            }
        });
        root.findViewById(R.id.row_slack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int[] opts = new int[]{2, 3, 5, 8};
                pickNumber(getString(R.string.advanced_slack),
                        getString(R.string.advanced_slack_desc), opts,
                        Settings.timeoutSlack(DiagnosticsActivity.this), new OnPicked() {
                            @Override public void onPicked(int v) {
                                Settings.setTimeoutSlack(DiagnosticsActivity.this, v);
                                tvSlack.setText("×" + v);
                                AppLog.i("Diagnostics", "调整超时余量 → x" + v);
                            }
                        });
            }
        });
        root.findViewById(R.id.row_attempts).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int[] opts = new int[]{1, 2, 3, 5};
                pickNumber(getString(R.string.advanced_attempts),
                        getString(R.string.advanced_attempts_desc), opts,
                        Settings.maxAttempts(DiagnosticsActivity.this), new OnPicked() {
                            @Override public void onPicked(int v) {
                                Settings.setMaxAttempts(DiagnosticsActivity.this, v);
                                tvAttempts.setText(v + " 次");
                                AppLog.i("Diagnostics", "调整重试次数 → " + v);
                            }
                        });
            }
        });
        root.findViewById(R.id.row_verbose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                List<Sheet.Row> rows = new ArrayList<Sheet.Row>();
                // The row tag holds "0" or "1", and onSelected reads it back to get the on/off
                // choice.
                rows.add(new Sheet.Row("关", "只记关键节点", "0"));
                rows.add(new Sheet.Row("开", "每一块的 TTS 回调都记，日志会变大", "1"));
                int sel = Settings.verboseTts(DiagnosticsActivity.this) ? 1 : 0;
                Sheet.list(DiagnosticsActivity.this, getString(R.string.advanced_verbose),
                        getString(R.string.advanced_verbose_desc), rows, sel, new Sheet.Callback() {
                            @Override public void onSelected(int p, Sheet.Row row) {
                                boolean on = "1".equals(row.tag);
                                Settings.setVerboseTts(DiagnosticsActivity.this, on);
                                // Applies the choice to AppLog at once as well as saving it, so
                                // the change does not wait for a restart.
                                AppLog.setVerbose(on);
                                tvVerbose.setText(on ? "开" : "关");
                            }
                        });
            }
        });
        root.findViewById(R.id.row_loglevel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same four levels as the chips; a pick is saved, and it also drives this screen's
                // filter through minLevel and refresh().
                final int[] opts = new int[]{AppLog.DEBUG, AppLog.INFO, AppLog.WARN, AppLog.ERROR};
                List<Sheet.Row> rows = new ArrayList<Sheet.Row>();
                int sel = 0, cur = Settings.logLevel(DiagnosticsActivity.this);
                for (int i = 0; i < opts.length; i++) {
                    rows.add(new Sheet.Row(levelName(opts[i]), "", String.valueOf(opts[i])));
                    if (opts[i] == cur) sel = i;
                }
                Sheet.list(DiagnosticsActivity.this, getString(R.string.advanced_loglevel),
                        null, rows, sel, new Sheet.Callback() {
                            @Override public void onSelected(int p, Sheet.Row row) {
                                int lev = Integer.parseInt(row.tag);
                                tvLevel.setText(levelName(lev));
                                // 界面这边的筛选和级别 chip 也同步
                                setLevel(lev, findViewById(R.id.chip_all),
                                        findViewById(R.id.chip_info),
                                        findViewById(R.id.chip_warn),
                                        findViewById(R.id.chip_error));
                            }
                        });
            }
        });
    }

    /**
     * Callback that gives pickNumber's caller the chosen number as an int, already parsed from the
     * row tag.
     */
    private interface OnPicked { void onPicked(int value); }

    /** 用 Sheet 列表选一个数字，默认选中当前值。 */
    private void pickNumber(String title, String desc, int[] opts, int cur, final OnPicked cb) {
        List<Sheet.Row> rows = new ArrayList<Sheet.Row>();
        int sel = 0;
        for (int i = 0; i < opts.length; i++) {
            rows.add(new Sheet.Row(String.valueOf(opts[i]), "", String.valueOf(opts[i])));
            if (opts[i] == cur) sel = i;
        }
        Sheet.list(this, title, desc, rows, sel, new Sheet.Callback() {
            @Override public void onSelected(int p, Sheet.Row row) {
                cb.onPicked(Integer.parseInt(row.tag));
            }
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * DEBUG, WARN and ERROR have their own labels; INFO and any other value get the info label.
     */
    private String levelName(int level) {
        switch (level) {
            case AppLog.DEBUG: return "调试";
            case AppLog.WARN: return "警告";
            case AppLog.ERROR: return "错误";
            default: return "信息";
        }
    }

    // ====== 日志条目适配器 ======
    private final class LogAdapter extends BaseAdapter {
        private final List<AppLog.Entry> entries = new ArrayList<AppLog.Entry>();
        void setEntries(List<AppLog.Entry> es) {
            entries.clear();
            entries.addAll(es);
            notifyDataSetChanged();
        }
        /**
         * Bounds-checked lookup, unlike getItem, so the footer position or any stale position
         * returns null.
         */
        AppLog.Entry entryAt(int i) { return (i >= 0 && i < entries.size()) ? entries.get(i) : null; }
        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Reuses convertView when the ListView passes one and only inflates item_log when it is
         * null.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DiagnosticsActivity.this)
                        .inflate(R.layout.item_log, parent, false);
            }
            AppLog.Entry e = entries.get(position);
            TextView tv = convertView.findViewById(R.id.log_line);
            tv.setText(e.timeText() + "  " + e.levelName() + "/" + e.tag + "\n" + e.msg);
            int color;
            // Level 6 and up uses the danger color, 5 uses accent, and everything lower uses the
            // secondary text color.
            if (e.level >= AppLog.ERROR) color = getResources().getColor(R.color.danger);
            else if (e.level >= AppLog.WARN) color = getResources().getColor(R.color.accent);
            else color = getResources().getColor(R.color.text_sub);
            tv.setTextColor(color);
            return convertView;
        }
    }
}
