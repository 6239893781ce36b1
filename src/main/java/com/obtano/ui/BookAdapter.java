/*
 * Renders each imported book as a list row with a one-character cover, a title, a line of format,
 * chapter count, size and author, and a bottom status line. The book list is held by reference
 * from the constructor, while per-book export totals arrive later through setExportStats, keyed by
 * book id. getView reads both on every draw, so a row shows the export line only once stats for
 * its id exist; until then it shows the import date.
 */
package com.obtano.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtano.R;
import com.obtano.model.Book;
import com.obtano.util.WavTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookAdapter extends BaseAdapter {
    private final List<Book> books;
    private final LayoutInflater inflater;

    /** bookId → 已导出章数 / 已导出字节数 */
    private Map<String, Integer> doneCount = new HashMap<>();
    /**
     * Both maps are looked up by Book.id in getView. They start empty, so rows drawn before any
     * stats arrive fall back to the import date.
     */
    private Map<String, Long>    doneBytes = new HashMap<>();

    public BookAdapter(Context ctx, List<Book> books) {
        this.inflater = LayoutInflater.from(ctx);
        this.books = books;
    }

    public void setExportStats(Map<String, Integer> counts, Map<String, Long> bytes) {
        // Null arguments become empty maps so the lookups in getView never hit null. Non-null maps
        // are kept as given rather than copied, so later changes by the caller show up on the next
        // redraw.
        this.doneCount = counts == null ? new HashMap<String, Integer>() : counts;
        this.doneBytes = bytes == null ? new HashMap<String, Long>() : bytes;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return books == null ? 0 : books.size(); }
    @Override public Object getItem(int position) { return books.get(position); }
    /**
     * Row ids are just positions, so they change whenever the list order changes.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book, parent, false);
            h = new ViewHolder();
            h.cover = convertView.findViewById(R.id.cover);
            h.title = convertView.findViewById(R.id.book_title);
            h.meta = convertView.findViewById(R.id.book_meta);
            h.progress = convertView.findViewById(R.id.book_progress);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        Book b = books.get(position);
        // The fallback guarantees a non-empty title, which the charAt(0) cover below relies on.
        String title = (b.title == null || b.title.length() == 0) ? "未命名" : b.title;
        h.title.setText(title);

        h.cover.setText(String.valueOf(title.charAt(0)));

        StringBuilder meta = new StringBuilder();
        meta.append(b.format).append(" · ").append(b.chapterCount).append(" 章");
        if (b.charCount > 0) {
            meta.append(" · ");
            // Counts of ten thousand or more are shown in units of ten thousand with one decimal;
            // for example, 123456 becomes 12.3 followed by the unit. Smaller counts are printed
            // whole.
            if (b.charCount >= 10000) {
                meta.append(String.format(Locale.CHINA, "%.1f", b.charCount / 10000.0))
                        .append(" 万字");
            } else {
                meta.append(b.charCount).append(" 字");
            }
        }
        if (b.author != null && b.author.length() > 0) meta.append(" · ").append(b.author);
        h.meta.setText(meta.toString());

        if (!b.fileExists()) {
            // 原文件已不存在：明确标出来
            h.progress.setText("文件已丢失，需重新导入");
            h.progress.setTextColor(0xFFB23A3A);
        } else {
            StringBuilder bot = new StringBuilder();
            Integer done = doneCount.get(b.id);
            // A zero or missing chapter count leaves the builder empty. A missing byte total with
            // a positive count is shown as size 0.
            if (done != null && done > 0) {
                Long bytes = doneBytes.get(b.id);
                bot.append("已导出 ").append(done).append(" 章")
                        .append("（")
                        .append(WavTool.humanSize(bytes == null ? 0L : bytes))
                        .append("）");
            }
            // An empty status means nothing has been exported yet, so the import date is shown
            // instead, in its own colour.
            if (bot.length() == 0) {
                bot.append("导入于 ").append(formatDate(b.addedAt));
                h.progress.setTextColor(0xFF7A8089);
            } else {
                h.progress.setTextColor(0xFF2F6F4E);
            }
            h.progress.setText(bot.toString());
        }
        return convertView;
    }

    private static String formatDate(long time) {
        // Zero or negative timestamps mean there is no import time and show a dash. A new
        // formatter is built on each call.
        if (time <= 0) return "—";
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
        } catch (Exception e) {
            return "—";
        }
    }

    private static final class ViewHolder {
        TextView cover, title, meta, progress;
    }
}
