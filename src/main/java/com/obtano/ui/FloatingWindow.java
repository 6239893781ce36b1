/*
 * Shows a small draggable overlay window that mirrors export progress while an export runs, and
 * opens the export screen when tapped. A single instance holding the application context owns the
 * window. showIfAllowed checks the user switch and overlay permission before show builds the view,
 * adds it to the WindowManager and starts a main-thread refresh loop. refresh reads the static
 * ExportState every 700 ms and removes the window once running turns false. remove clears every
 * view field, so a null root is what marks the window as hidden.
 */
package com.obtano.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtano.R;
import com.obtano.export.ExportState;
import com.obtano.util.AppLog;
import com.obtano.util.WavTool;

public final class FloatingWindow {
    /**
     * Created lazily by get and never cleared, so all callers share one window.
     */
    private static FloatingWindow instance;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WindowManager wm;
    private View root;
    private TextView tvBook, tvProgress, tvStage;
    private ProgressBar bar;

    private boolean ticking;
    private static final long REFRESH_MS = 700;

    // 拖动支持
    private int startX, startY;
    private float touchX, touchY;
    private boolean moved;
    private static final int TOUCH_SLOP = 6;

    public static synchronized FloatingWindow get(Context c) {
        if (instance == null) instance = new FloatingWindow(c);
        return instance;
    }

    /**
     * Keeping the application context lets the singleton outlive whichever activity first asked
     * for it.
     */
    private FloatingWindow(Context c) { this.ctx = c.getApplicationContext(); }

    /** 检查悬浮窗权限，查询出错时按没有权限处理。 */
    public static boolean hasPermission(Context c) {
        // Before Android 6.0, overlay permission is granted at install time, so there is nothing
        // to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try { return Settings.canDrawOverlays(c); }
        catch (Throwable e) { return false; }
    }

    /** 去系统设置页授权：本应用的悬浮窗页 / 通用悬浮窗页 / 应用详情，一条一条兜底。 */
    public static void requestPermission(Context ctx) {
        String pkg = ctx.getPackageName();
        Intent[] tries = new Intent[]{
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + pkg)),
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg)),
        };
        // Each intent is tried in order, and the first that starts wins. The new-task flag is
        // required when starting an activity from a non-Activity context such as the application
        // context.
        for (Intent it : tries) {
            try {
                if (!(ctx instanceof Activity)) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(it);
                return;
            } catch (Throwable e) {
                // 这个设置页打不开，试下一个
            }
        }
        AppLog.w("Floating", "这台机器没有可以授权悬浮窗的设置页");
    }

    /** 检查开关和权限，都满足时才显示。 */
    public void showIfAllowed() {
        // This is the app's own Settings helper, fully qualified because android.provider.Settings
        // is imported under the same name.
        if (!com.obtano.util.Settings.floatingWindow(ctx)) return;          // 用户关了，不显示
        if (!hasPermission(ctx)) {
            AppLog.i("Floating", "没有悬浮窗权限，跳过（导出照常进行）");
            return;
        }
        show();
    }

    @SuppressWarnings("deprecation")
    public void show() {
        // Calling show while already shown only refreshes, so repeated calls never add a second
        // view.
        if (root != null) { refresh(); return; }
        try {
            wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return;

            root = LayoutInflater.from(ctx).inflate(R.layout.view_floating, null);
            tvBook = root.findViewById(R.id.fw_book);
            tvProgress = root.findViewById(R.id.fw_progress);
            tvStage = root.findViewById(R.id.fw_stage);
            bar = root.findViewById(R.id.fw_bar);

            int type = overlayType();
            // Not focusable keeps keys and input focus with the app underneath. Not touch modal
            // lets touches outside the window pass through to it.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.START | Gravity.TOP;
            // Offsets are in pixels converted from dp; for example, at density 2.75 the 8 and 56
            // dp start point becomes 22 and 154 px.
            int x = px(ctx, 8), y = px(ctx, 56);
            if (haveDensity()) { lp.x = x; lp.y = y; }
            wm.addView(root, lp);
            // addView 之后再补发一次位置
            try {
                WindowManager.LayoutParams lp2 = new WindowManager.LayoutParams();
                lp2.copyFrom(lp);
                lp2.x = x; lp2.y = y;
                wm.updateViewLayout(root, lp2);
            } catch (Throwable ignored) { }

            // 拖动移动，点击回到导出页
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window position and the raw finger position at press are the
                            // base that each move is measured from.
                            startX = lp.x; startY = lp.y;
                            touchX = e.getRawX(); touchY = e.getRawY();
                            moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = e.getRawX() - touchX, dy = e.getRawY() - touchY;
                            // The slop only decides tap versus drag; the window still follows
                            // small moves. For example, a 4 px wobble moves the window 4 px, but
                            // the release still counts as a tap and opens the export screen.
                            if (Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) moved = true;
                            lp.x = startX + (int) dx;
                            lp.y = startY + (int) dy;
                            if (wm != null && root != null) {
                                try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) { }
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (!moved) openExport();
                            return true;
                    }
                    return true;
                }
            });

            refresh();
            startTicking();
            AppLog.i("Floating", "悬浮进度窗已显示");
        } catch (Throwable e) {
            // Any failure tears down the partly built window so the fields go back to null and a
            // later show can start over.
            AppLog.e("Floating", "悬浮窗显示失败（导出不受影响）", e);
            remove();
        }
    }

    /** 点悬浮窗：回到导出页。 */
    private void openExport() {
        try {
            Intent it = new Intent(ctx, ExportActivity.class);
            // A new task is needed when starting from the application context, and single top
            // reuses an export screen already on top. The current book id is passed only when one
            // is set.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (ExportState.bookId != null && ExportState.bookId.length() > 0) {
                it.putExtra("bookId", ExportState.bookId);
            }
            ctx.startActivity(it);
        } catch (Throwable e) {
            AppLog.e("Floating", "点悬浮窗跳转失败", e);
        }
    }

    @SuppressLint("InlinedApi")
    private int overlayType() {
        // API 26 and later reject TYPE_PHONE for app overlays and require
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= 26) return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** 拿得到 DisplayMetrics 时才设置初始位置。 */
    private boolean haveDensity() {
        return ctx.getResources() != null
                && ctx.getResources().getDisplayMetrics() != null;
    }

    private int px(Context c, int dp) {
        float d;
        // If metrics are unavailable, the dp value is used unscaled as pixels.
        try { d = c.getResources().getDisplayMetrics().density; }
        catch (Throwable e) { return dp; }
        return (int) (dp * d);
    }

    private void startTicking() {
        // ticking is set once per shown window and reset by stopTicking.
        if (ticking) return;
        ticking = true;
        main.post(new Runnable() { @Override public void run() { refresh(); } });
    }

    public void refresh() {
        if (root == null) return;
        try {
            // All values come from the static ExportState written by the export. The stage text
            // falls back to the current chapter name when empty, and the remaining time is shown
            // only when positive.
            boolean running = ExportState.running;
            tvBook.setText(ExportState.bookTitle.length() == 0 ? "导出音频" : ExportState.bookTitle);
            int pct = ExportState.percent();
            StringBuilder progressLine = new StringBuilder();
            progressLine.append(ExportState.done).append('/').append(ExportState.total).append(" 章 ").append(pct).append('%');
            long eta = ExportState.etaMs();
            if (eta > 0) progressLine.append("  剩 ").append(WavTool.humanDuration(eta));
            tvProgress.setText(progressLine.toString());
            String stage = ExportState.stage.length() > 0 ? ExportState.stage : ExportState.currentChapter;
            tvStage.setText(stage);
            bar.setProgress(pct);

            if (!running) {
                // 导出结束自动收起
                stopTicking();
                remove();
                return;
            }
            // Each pass schedules the next one, so updates continue every REFRESH_MS until running
            // is false or an error occurs.
            main.postDelayed(new Runnable() { @Override public void run() { refresh(); } },
                             REFRESH_MS);
        } catch (Throwable e) {
            // 刷新出错就收掉悬浮窗
            stopTicking();
            remove();
            AppLog.e("Floating", "刷新失败，已撤掉悬浮窗", e);
        }
    }

    @SuppressWarnings("deprecation")
    public void remove() {
        // Can be called when nothing is shown: removeView runs only when both root and wm are set,
        // and its failures are ignored.
        stopTicking();
        if (root != null && wm != null) {
            try { wm.removeView(root); } catch (Throwable ignored) { }
        }
        root = null; wm = null;
        tvBook = null; tvProgress = null; tvStage = null; bar = null;
    }

    /**
     * Drops every pending callback on the main handler, not just refresh posts; in this class the
     * handler is used only for refresh.
     */
    private void stopTicking() { ticking = false; main.removeCallbacksAndMessages(null); }
}
