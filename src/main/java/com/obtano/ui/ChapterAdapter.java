/*
 * Backs a checkable chapter list whose rows can be filtered by export status while selection is
 * kept per real chapter. chapters and checked are parallel lists filled by setData, and visible
 * maps each shown position to a real index. Every public method that takes a position goes through
 * realIndex, while the bulk selection methods walk all chapters, hidden ones included. Completion
 * is asked of the ExportStore each time, so refreshFilter must run to regroup rows after
 * completion changes. setExportingId only affects the next redraw.
 */
package com.obtano.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtano.R;
import com.obtano.export.ExportStore;
import com.obtano.model.Chapter;
import com.obtano.util.WavTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChapterAdapter extends BaseAdapter {
    /**
     * chapters and checked always have the same size, and index i of one matches index i of the
     * other.
     */
    private final List<Chapter> chapters = new ArrayList<Chapter>();
    private final List<Boolean> checked = new ArrayList<Boolean>();
    private final LayoutInflater inflater;
    private ExportStore store;
    private String exportingId = "";

    /* ===== 筛选：0 全部 / 1 仅未导出 / 2 仅已导出 ===== */
    public static final int FILTER_ALL = 0, FILTER_PENDING = 1, FILTER_DONE = 2;

    /** 可见项 → 真实 chapters 下标（筛选后两者不再相等） */
    private final List<Integer> visible = new ArrayList<Integer>();
    /**
     * Only FILTER_ALL and FILTER_DONE are tested by value; any other number behaves as the pending
     * filter in matchesFilter.
     */
    private int filter = FILTER_ALL;

    /** 回调：播放某章已导出的文件 */
    public interface OnPlayClick { void onPlay(Chapter ch, File wav); }
    private OnPlayClick onPlay;

    public ChapterAdapter(Context ctx) { this.inflater = LayoutInflater.from(ctx); }

    public void setOnPlayClick(OnPlayClick l) { this.onPlay = l; }

    /**
     * Every chapter starts unchecked, and a null list yields an empty adapter. The visible list is
     * rebuilt before notifying so that getCount matches the new data.
     */
    public void setData(List<Chapter> list, ExportStore store) {
        chapters.clear();
        checked.clear();
        if (list != null) for (int i = 0; i < list.size(); i++) {
            chapters.add(list.get(i));
            checked.add(false);
        }
        this.store = store;
        rebuildVisible();
        notifyDataSetChanged();
    }

    /**
     * This only redraws. The visible list is not rebuilt here, so under a status filter rows stay
     * grouped by the old completion state until refreshFilter runs.
     */
    public void setStore(ExportStore store) {
        this.store = store;
        notifyDataSetChanged();
    }

    /** 合成中的那一章显示“合成中”而不是“未导出” */
    public void setExportingId(String id) {
        this.exportingId = id == null ? "" : id;
    }

    /* ===== 筛选 ===== */

    public void setFilter(int f) { this.filter = f; rebuildVisible(); notifyDataSetChanged(); }

    /** 按当前完成状态重建筛选结果 */
    public void refreshFilter() { rebuildVisible(); notifyDataSetChanged(); }

    public int filter() { return filter; }

    /**
     * Walks chapters in order, so visible stays ascending in real index.
     */
    private void rebuildVisible() {
        visible.clear();
        for (int i = 0; i < chapters.size(); i++) {
            if (matchesFilter(i)) visible.add(i);
        }
    }

    private boolean matchesFilter(int raw) {
        if (filter == FILTER_ALL) return true;
        // With no store every chapter counts as not done, so the pending filter shows all chapters
        // and the done filter shows none.
        boolean done = isCompletedAt(raw);
        return filter == FILTER_DONE ? done : !done;
    }

    /** 筛选后可见章节数 */
    public int visibleCount() { return visible.size(); }

    /** 可见下标 → 真实下标，越界返回 -1 */
    private int realIndex(int position) {
        if (position < 0 || position >= visible.size()) return -1;
        return visible.get(position);
    }

    @Override public int getCount() { return visible.size(); }
    @Override public Object getItem(int position) {
        int i = realIndex(position);
        return i < 0 ? null : chapters.get(i);
    }
    @Override public long getItemId(int position) { return position; }

    /** 可见下标 → 真实章节下标 */
    public int realIndexOf(int position) { return realIndex(position); }

    /** 可见下标取章节（未越界才拿得到） */
    public Chapter chapterAt(int position) {
        int i = realIndex(position);
        return i < 0 ? null : chapters.get(i);
    }

    public boolean isChecked(int position) {
        int i = realIndex(position);
        // Out-of-range positions read as unchecked rather than throwing.
        return i >= 0 && checked.get(i);
    }

    public void toggle(int position) {
        int i = realIndex(position);
        if (i < 0) return;
        checked.set(i, !checked.get(i));
        notifyDataSetChanged();
    }

    /**
     * Acts on every chapter, including those hidden by the current filter; invert below does the
     * same.
     */
    public void selectAll(boolean v) {
        for (int i = 0; i < checked.size(); i++) checked.set(i, v);
        notifyDataSetChanged();
    }

    /** 反选 */
    public void invert() {
        for (int i = 0; i < checked.size(); i++) checked.set(i, !checked.get(i));
        notifyDataSetChanged();
    }

    /**
     * 按真实下标恢复勾选，越界的下标忽略；数组为空时不改动。
     * 返回实际勾上的数量。
     */
    public int restoreSelection(int[] idx) {
        // A null or empty array leaves the current ticks untouched; otherwise all ticks are
        // cleared first. A duplicated index is counted each time, so [3, 3] ticks one chapter but
        // returns 2.
        if (idx == null || idx.length == 0) return 0;
        for (int i = 0; i < checked.size(); i++) checked.set(i, false);
        int n = 0;
        for (int i = 0; i < idx.length; i++) {
            int p = idx[i];
            if (p >= 0 && p < checked.size()) {
                checked.set(p, true);
                n++;
            }
        }
        notifyDataSetChanged();
        return n;
    }

    /** 选中所有还没导出的章节，返回选中数 */
    public int selectPending() {
        int n = 0;
        for (int i = 0; i < chapters.size(); i++) {
            // Replaces the whole selection: done chapters are unticked, not just left as they
            // were.
            boolean pending = !isCompletedAt(i);
            checked.set(i, pending);
            if (pending) n++;
        }
        notifyDataSetChanged();
        return n;
    }

    /** 只选已导出的，返回选中数 */
    public int selectCompleted() {
        int n = 0;
        for (int i = 0; i < chapters.size(); i++) {
            boolean done = isCompletedAt(i);
            checked.set(i, done);
            if (done) n++;
        }
        notifyDataSetChanged();
        return n;
    }

    /**
     * 勾选从指定可见下标对应的章节到末尾的所有章节，之前的全部取消。
     * 传进来的是可见下标，这里换成真实下标再往后勾。
     */
    public int selectFrom(int visibleIndex) {
        // Example: with the pending filter, visible index 2 may map to real index 7. Real chapters
        // 7 onward are then ticked, done or hidden ones included, chapters 0 to 6 are cleared, and
        // the return value is the size minus 7.
        int from = realIndex(visibleIndex);
        if (from < 0) return 0;
        int n = 0;
        for (int i = 0; i < checked.size(); i++) {
            boolean on = i >= from;
            checked.set(i, on);
            if (on) n++;
        }
        notifyDataSetChanged();
        return n;
    }

    /** 只勾这一章 */
    public void selectOnly(int visibleIndex) {
        int only = realIndex(visibleIndex);
        if (only < 0) return;
        for (int i = 0; i < checked.size(); i++) checked.set(i, i == only);
        notifyDataSetChanged();
    }

    /**
     * Bounds are checked here so callers can pass any raw index. A null store means nothing counts
     * as completed.
     */
    private boolean isCompletedAt(int raw) {
        return store != null && raw >= 0 && raw < chapters.size()
                && store.isCompleted(chapters.get(raw).id);
    }

    /** 按可见下标问 */
    public boolean isCompleted(int visibleIndex) {
        int i = realIndex(visibleIndex);
        return i >= 0 && i < chapters.size() && isCompletedAt(i);
    }

    /** 按可见下标拿已导出文件 */
    public File completedFileAt(int visibleIndex) {
        int i = realIndex(visibleIndex);
        if (store == null || i < 0 || i >= chapters.size()) return null;
        return store.completedFile(chapters.get(i).id);
    }

    public int checkedCount() {
        int n = 0;
        for (int i = 0; i < checked.size(); i++) if (checked.get(i)) n++;
        return n;
    }

    /** 已勾选章节的真实下标 */
    public int[] checkedIndices() {
        // Sized for the case where every chapter is ticked, then trimmed to the n ticked indices,
        // which come out in ascending order.
        int[] tmp = new int[chapters.size()];
        int n = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) tmp[n++] = i;
        }
        int[] out = new int[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    public long checkedChars() {
        long s = 0;
        for (int i = 0; i < checked.size(); i++) {
            // Sums Chapter.length() over the ticked chapters, accumulated in a long.
            if (checked.get(i)) s += chapters.get(i).length();
        }
        return s;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chapter, parent, false);
            h = new ViewHolder();
            h.chk = convertView.findViewById(R.id.chk);
            h.title = convertView.findViewById(R.id.ch_title);
            h.sub = convertView.findViewById(R.id.ch_sub);
            h.state = convertView.findViewById(R.id.ch_state);
            h.play = convertView.findViewById(R.id.ch_play);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        // 下标全程按“可见下标”给，这里一律换成真实下标再取
        int ri = realIndex(position);
        if (ri < 0 || ri >= checked.size() || ri >= chapters.size()) return convertView;
        final Chapter ch = chapters.get(ri);
        h.chk.setChecked(checked.get(ri));
        h.title.setText((ri + 1) + ". " + ch.title);

        boolean done = isCompletedAt(ri);
        File out = done && store != null ? store.completedFile(ch.id) : null;
        long est = ch.estimateSeconds();

        // 已导出就用真实大小+真实时长；没导出就给文字量+估时
        if (done && out != null) {
            // The WAV file is probed on every bind to read its real duration.
            WavTool.Info info = WavTool.probe(out);
            h.sub.setText(WavTool.humanSize(out.length()) + " · "
                    + WavTool.humanDuration(info.millis()));
        } else {
            h.sub.setText(ch.length() + " 字 · 约 "
                    + WavTool.humanDuration(est * 1000L));
        }

        // The chapter being synthesised takes priority over its stored status, so a chapter being
        // re-exported shows as in progress even if it is already done.
        if (ch.id.equals(exportingId)) {
            h.state.setText("合成中");
            h.state.setTextColor(0xFFC9782F);
        } else if (done) {
            h.state.setText("已导出");
            h.state.setTextColor(0xFF2F6F4E);
        } else {
            h.state.setText("未导出");
            h.state.setTextColor(0xFF9AA0A6);
        }

        // The button appears only for done chapters that have a file, and only when a listener is
        // set. Recycled rows get their listener cleared in the else branch, so a reused view never
        // plays another chapter's file.
        if (done && out != null && onPlay != null) {
            h.play.setVisibility(View.VISIBLE);
            final File f = out;
            h.play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onPlay.onPlay(ch, f); }
            });
        } else {
            h.play.setVisibility(View.GONE);
            h.play.setOnClickListener(null);
        }
        return convertView;
    }

    private static final class ViewHolder {
        CheckBox chk;
        TextView title, sub, state, play;
    }
}
