/*
 * Builds bottom-anchored dialogs that all go through the same setup. create makes a titleless,
 * transparent Dialog that closes on an outside tap. The caller's content view is then set, and
 * show pins the window full-width at the bottom with a dimmed backdrop. The list variant hands the
 * caller's rows to a ListAdapter and sizes the ListView from a measured probe row. confirm wires
 * an OK button and an optional second cancel button. Every row or button tap dismisses the dialog
 * before running caller code, and each builder returns a Dialog that is already showing.
 */
package com.obtano.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部抽屉（ActionSheet）：从屏幕底部弹出、带遮罩、点外部关闭。
 *
 * <p>提供三种用法：
 * <ul>
 *   <li>{@link #list}：可点选列表面板</li>
 *   <li>{@link #confirm}：二次确认面板（文案 + 确定/取消，可标红）</li>
 *   <li>{@link #showCard}：自定义卡片</li>
 * </ul>
 * 均返回 Dialog，调用方可在异步回调里 dismiss。
 */
public final class Sheet {

    private Sheet() {}

    /** 一个列表项。sub 为空则为单行。 */
    public static final class Row {
        /**
         * Never null: the constructor turns a null title into an empty string.
         */
        public final String title;
        /**
         * Also normalized to an empty string, so a missing sub and an empty one both give a
         * single-line row.
         */
        public final String sub;
        /** 可附带任意标记。 */
        public final String tag;

        public Row(String title) { this(title, null, null); }
        public Row(String title, String sub) { this(title, sub, null); }
        public Row(String title, String sub, String tag) {
            this.title = title != null ? title : "";
            this.sub = sub != null ? sub : "";
            // Unlike title and sub, tag is stored exactly as given and may be null.
            this.tag = tag;
        }

        public boolean hasSub() {
            return sub != null && sub.length() > 0;
        }
    }

    public interface Callback {
        /** 用户点选了第 position 项。 */
        void onSelected(int position, Row row);
    }

    /** 列表面板。当前值用 checked 标记（传 -1 不显示勾选）。点选后自动关闭并回调。 */
    public static Dialog list(final Context context, String title, String sub,
                              List<Row> rows, int checked, final Callback callback) {
        // create must run before setContentView, because it requests FEATURE_NO_TITLE, and Android
        // only accepts window features before content is added.
        final Dialog dialog = create(context);
        View content = inflate(context);
        dialog.setContentView(content);
        bindText(content, title, sub);

        // The checked index is compared with each row position, so -1 or any out-of-range value
        // shows no tick.
        ListAdapter adapter = new ListAdapter(context, rows, checked);
        final ListView lv = content.findViewById(R.id.sheet_list);
        lv.setAdapter(adapter);
        // 按项数限制最大高度，避免长列表占满屏
        limitHeight(context, lv, rows == null ? 0 : rows.size());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Dismissal comes first, then the callback gets the tapped index and the Row at
                // that index in the caller's own list, which the adapter shows in the same order.
                dialog.dismiss();
                if (callback != null) {
                    callback.onSelected(position, rows.get(position));
                }
            }
        });
        // A tap on the cancel view closes the sheet without calling the callback.
        bindCancel(content, dialog);
        show(dialog);
        return dialog;
    }

    /** 二次确认面板。okLabel 默认"确定"，danger 为 true 时确定按钮标红。 */
    public static Dialog confirm(Context context, String title, String message,
                                 String okLabel, boolean danger, final Runnable onOk) {
        final Dialog dialog = create(context);
        // Inflated with no parent, so the root's layout attributes are not applied; show sets the
        // window size instead.
        View content = LayoutInflater.from(context).inflate(R.layout.sheet_confirm, null);
        dialog.setContentView(content);
        TextView tvTitle = content.findViewById(R.id.sheet_title);
        TextView tvMsg = content.findViewById(R.id.sheet_message);
        TextView tvOk = content.findViewById(R.id.sheet_ok);
        tvTitle.setText(title != null ? title : "");
        tvMsg.setText(message != null ? message : "");
        // Only a null label falls back to the default; an empty string is kept as it is.
        tvOk.setText(okLabel != null ? okLabel : "确定");
        if (danger) {
            tvOk.setBackgroundResource(R.drawable.bg_btn_danger);
        }
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before onOk runs, so onOk cannot assume the sheet is still on
                // screen.
                dialog.dismiss();
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        // The second cancel button is optional in the layout; without it, only an outside tap or
        // back closes the sheet without running onOk.
        View cancel2 = content.findViewById(R.id.sheet_cancel2);
        if (cancel2 != null) {
            cancel2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        show(dialog);
        return dialog;
    }

    /** 自定义卡片面板。返回的 Dialog 便于调用方在异步回调里关闭；卡片视图由调用方传入。
     *  高度上限为屏幕高度的约 70%。 */
    public static Dialog showCard(Context context, View card) {
        Dialog dialog = create(context);
        // The caller's view becomes the entire content, so it must not already be attached to
        // another parent.
        dialog.setContentView(card);
        show(dialog);
        // Order matters: show resets the window height to WRAP_CONTENT, so the cap must come after
        // it or it would be overwritten.
        capHeight(context, dialog);
        return dialog;
    }

    /** 给底部弹窗 window 设置高度上限（约屏幕高 70%）：
     *  高度未固定（MATCH_PARENT/WRAP_CONTENT 等 ≤0 的值）时按内容量高，超过上限才设为上限。 */
    private static void capHeight(Context context, Dialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return;
        int screenH = context.getResources().getDisplayMetrics().heightPixels;
        // Integer math: a screen 2400 pixels high gives 2400 * 7 / 10 = 1680.
        int maxH = screenH * 7 / 10;
        WindowManager.LayoutParams lp = w.getAttributes();
        int h = lp.height;
        // Right after show the height is WRAP_CONTENT, which is negative, so the content is
        // measured at the screen's width; a shorter card keeps WRAP_CONTENT at the bottom.
        if (h <= 0) {
            View decor = w.getDecorView();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    context.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
            decor.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            h = decor.getMeasuredHeight();
        }
        if (h > maxH) {
            lp.height = maxH;
            w.setAttributes(lp);
        }
    }

    /** 创建无标题、点外部可关闭、带动画的抽屉 Dialog。 */
    private static Dialog create(Context context) {
        final Dialog dialog = new Dialog(context);
        // Every caller sets its content only after create returns, which this request requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        Window w = dialog.getWindow();
        if (w != null) {
            // 透明背景，遮罩由 dimAmount 提供
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setWindowAnimations(R.style.SheetAnim);
        }
        return dialog;
    }

    private static void show(Dialog dialog) {
        dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            // dimAmount only takes effect together with FLAG_DIM_BEHIND, which is added to the
            // existing flags rather than replacing them.
            lp.dimAmount = 0.32f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            w.setAttributes(lp);
        }
    }

    private static View inflate(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.sheet_list, null);
    }

    private static void bindText(View content, String title, String sub) {
        TextView tvTitle = content.findViewById(R.id.sheet_title);
        TextView tvSub = content.findViewById(R.id.sheet_sub);
        tvTitle.setText(title != null ? title : "");
        // A null or empty sub leaves the subtitle view at whatever visibility the layout gives it.
        if (sub != null && sub.length() > 0) {
            tvSub.setText(sub);
            tvSub.setVisibility(View.VISIBLE);
        }
    }

    private static void bindCancel(View content, final Dialog dialog) {
        View cancel = content.findViewById(R.id.sheet_cancel);
        // If the layout has no cancel view, the sheet closes only by an outside tap, back, or
        // choosing a row.
        if (cancel == null) {
            return;
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** 按项数把 ListView 高度限制在屏幕高的约 60%。 */
    private static void limitHeight(Context context, ListView lv, int count) {
        // With no rows, the ListView keeps the height its layout already gives it.
        if (count <= 0) return;
        // 用 row 布局估算单项高度
        View probe = LayoutInflater.from(context).inflate(R.layout.item_sheet_row, lv, false);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The width is bounded and the height unconstrained, so the measured height is the row's
        // natural height.
        probe.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), spec);
        int rowH = probe.getMeasuredHeight();
        if (rowH <= 0) rowH = 56;
        // Example: rows 150 high and 5 items give 150 * 5 + 24 = 774, which is under a 1440 cap on
        // a 2400-high screen; 20 items (3024) are clamped to 1440.
        int contentH = rowH * count + 24;
        int maxH = context.getResources().getDisplayMetrics().heightPixels * 6 / 10;
        int capH = Math.min(contentH, maxH);
        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        if (lp == null) {
            // With no existing params, new ones are made with width MATCH_PARENT and the capped
            // height.
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, capH);
        } else {
            lp.height = capH;
        }
        lv.setLayoutParams(lp);
    }

    /** 列表适配器：行的单行/双行由 Row.sub 有无决定，checked 项显示勾选标记。 */
    private static final class ListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Row> rows;
        private final int checked;

        ListAdapter(Context context, List<Row> rows, int checked) {
            this.inflater = LayoutInflater.from(context);
            // A null list is treated as empty, so getCount returns 0.
            this.rows = rows != null ? rows : new ArrayList<Row>();
            this.checked = checked;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Row views are recycled, so each visibility below is set both ways to clear state
            // left by an earlier row.
            if (row == null) {
                row = inflater.inflate(R.layout.item_sheet_row, parent, false);
            }
            Row item = rows.get(position);
            TextView tvTitle = row.findViewById(R.id.row_title);
            TextView tvSub = row.findViewById(R.id.row_sub);
            TextView tvMark = row.findViewById(R.id.row_mark);
            tvTitle.setText(item.title);
            if (item.hasSub()) {
                tvSub.setText(item.sub);
                tvSub.setVisibility(View.VISIBLE);
            } else {
                tvSub.setVisibility(View.GONE);
            }
            tvMark.setVisibility(checked == position ? View.VISIBLE : View.GONE);
            if (checked == position) {
                // Only the checked row gets its text written; other rows just hide the mark view.
                tvMark.setText("✓");
            }
            return row;
        }
    }
}
