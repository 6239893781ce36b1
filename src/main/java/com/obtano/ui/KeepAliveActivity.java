/*
 * Shows a guide screen that checks four background-keeping settings (battery optimization
 * exemption, vendor autostart, overlay permission and notifications), colors each status row, and
 * opens the matching system settings page when a row is tapped. onCreate binds the views and click
 * listeners once. onResume re-reads every state through refresh, so changes made in system
 * settings appear when the user comes back. A tap goes from bindRow to jump, then to the item's
 * own jump method, then to tryStart. Each item falls back to a broader settings page and ends in a
 * toast when nothing can be opened.
 */
package com.obtano.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.R;
import com.obtano.util.AppLog;

/**
 * 后台保活向导页：状态自查 + 一键跳转到对应系统设置页。
 * 防御式：初始化与各项查询都包 try-catch，跳设置页失败时不抛栈，统一弹一句提示。
 */
public class KeepAliveActivity extends Activity {

    private static final String TAG = "KeepAliveActivity";

    // 跳转动作编号，行体与按钮共用同一个动作。
    private static final int ACTION_BATTERY = 1;
    /**
     * jump ignores any code other than these four.
     */
    private static final int ACTION_AUTORUN = 2;
    private static final int ACTION_OVERLAY = 3;
    private static final int ACTION_NOTIFY = 4;

    // 行内状态文字：refresh 里按状态着色。
    private TextView tvBattery;
    private TextView tvAutorun;
    private TextView tvOverlay;
    private TextView tvNotify;
    private TextView tvSummary;

    // refresh 后各项的实时状态。
    private boolean batteryOn;
    /**
     * refresh rewrites these on every resume. Each is forced to false when the running API level
     * does not support that item.
     */
    private boolean overlayOn;
    private boolean notifyOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step sits inside the try, so a failed inflation or cast lands in the catch and
        // closes the screen instead of crashing.
        try {
            AppLog.init(this);
            setContentView(R.layout.activity_keepalive);
            // 绑定状态文字控件，refresh 着色使用。
            tvBattery = findViewById(R.id.tv_battery_state);
            tvAutorun = findViewById(R.id.tv_autorun_state);
            tvOverlay = findViewById(R.id.tv_overlay_state);
            tvNotify = findViewById(R.id.tv_notify_state);
            tvSummary = findViewById(R.id.ka_summary);
            // 返回按钮直接关闭页面。
            findViewById(R.id.ka_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // 每行的行体与按钮挂同一个监听，两处点都走 jump()。
            bindRow(R.id.row_battery, R.id.btn_battery_go, ACTION_BATTERY);
            bindRow(R.id.row_autorun, R.id.btn_autorun_go, ACTION_AUTORUN);
            bindRow(R.id.row_overlay, R.id.btn_overlay_go, ACTION_OVERLAY);
            bindRow(R.id.row_notify, R.id.btn_notify_go, ACTION_NOTIFY);
        } catch (Throwable t) {
            AppLog.e(TAG, "初始化失败", t);
            // The toast has its own guard so that even if showing it throws, finish() still runs.
            try { Toast.makeText(this, "这个页面初始化失败", Toast.LENGTH_LONG).show(); } catch (Throwable ignore) { }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 界面没初始化成功就不刷新。
        if (tvBattery == null) {
            return;
        }
        // Running refresh here rather than in onCreate means a settings page the user just left is
        // re-read on return.
        refresh();
    }

    /**
     * 读取各项当前状态并着色；低版本不适用的项显示灰字并隐藏跳转按钮。
     * 自启动项无法查询，始终计入未开。最后汇总已开/未开数量。
     */
    private void refresh() {
        // total counts the items that apply on this API level and done counts those that are on.
        // For example, on API 24+ with battery on, overlay off and notifications on, total is 4
        // (autorun always counts) and done is 2.
        int total = 0;
        int done = 0;

        // 电池白名单：23 起才有。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            total++;
            batteryOn = isIgnoringBatteryOptimizations();
            paint(tvBattery, batteryOn);
            setGoVisible(R.id.btn_battery_go, true);
            if (batteryOn) done++;
        } else {
            batteryOn = false;
            paintNotApplicable(tvBattery);
            setGoVisible(R.id.btn_battery_go, false);
        }

        // 厂商自启：查不到状态，只提示手动设置，计入未开。
        tvAutorun.setText(R.string.ka_state_manual);
        tvAutorun.setTextColor(color(R.color.accent));
        setGoVisible(R.id.btn_autorun_go, true);
        total++;

        // 悬浮窗：23 起 canDrawOverlays 读实时态。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            total++;
            boolean ov = false;
            // If canDrawOverlays throws, ov keeps its false default, so the row shows as off
            // instead of aborting refresh.
            try {
                ov = Settings.canDrawOverlays(this);
            } catch (Throwable t) {
                AppLog.w(TAG, "canDrawOverlays 异常：" + t.getMessage());
            }
            overlayOn = ov;
            paint(tvOverlay, overlayOn);
            setGoVisible(R.id.btn_overlay_go, true);
            if (overlayOn) {
                done++;
            }
        } else {
            overlayOn = false;
            paintNotApplicable(tvOverlay);
            setGoVisible(R.id.btn_overlay_go, false);
        }

        // 通知：24 起 areNotificationsEnabled 读实时态。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            total++;
            notifyOn = areNotificationsEnabled();
            paint(tvNotify, notifyOn);
            setGoVisible(R.id.btn_notify_go, true);
            if (notifyOn) {
                done++;
            }
        } else {
            notifyOn = false;
            paintNotApplicable(tvNotify);
            setGoVisible(R.id.btn_notify_go, false);
        }

        // 汇总：全开与部分未开分别显示。
        if (done == total) {
            tvSummary.setText(R.string.ka_summary_all_ok);
            tvSummary.setTextColor(color(R.color.primary));
        } else {
            // The format gets the count that is on and the count that is off. With the example
            // above, that is 2 and 4 − 2 = 2.
            tvSummary.setText(getString(R.string.ka_summary_fmt, done, total - done));
            tvSummary.setTextColor(color(R.color.accent));
        }
    }

    /** 电池白名单实时态查询，查询失败按未开处理。 */
    private boolean isIgnoringBatteryOptimizations() {
        try {
            // Any failure, including a null service, is reported as not exempt. This is only
            // called from the API 23+ branch of refresh.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) {
                return false;
            }
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) {
            AppLog.w(TAG, "查电池白名单失败：" + t.getMessage());
            return false;
        }
    }

    /** 通知开关实时态（24 起可用），查询失败按未开处理。 */
    private boolean areNotificationsEnabled() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The null check short-circuits, so a missing service reads as disabled without
            // calling into it.
            return nm != null && nm.areNotificationsEnabled();
        } catch (Throwable t) {
            AppLog.w(TAG, "查通知开关失败：" + t.getMessage());
            return false;
        }
    }

    /** 按开/未开两态设置文字与颜色。 */
    private void paint(TextView tv, boolean on) {
        tv.setText(on ? R.string.ka_state_on : R.string.ka_state_off);
        tv.setTextColor(color(on ? R.color.primary : R.color.accent));
    }

    /** 低版本不适用时显示灰字。 */
    private void paintNotApplicable(TextView tv) {
        tv.setText(R.string.ka_state_na);
        tv.setTextColor(color(R.color.text_sub));
    }

    private int color(int res) {
        // This uses the single-argument getColor, which resolves the color without a theme.
        return getResources().getColor(res);
    }

    private void setGoVisible(int id, boolean visible) {
        // A button missing from the layout is skipped silently instead of throwing.
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 行体与按钮绑定同一个点击监听，按 action 分发到 jump()。
     * 缺少其中一个控件时只跳过那一个。
     */
    private void bindRow(int rowId, int btnId, final int action) {
        // One listener instance is shared by the row and its button. It captures the action as a
        // final value, so both taps dispatch identically.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jump(action);
            }
        };
        View row = findViewById(rowId);
        if (row != null) {
            row.setOnClickListener(l);
        }
        View btn = findViewById(btnId);
        if (btn != null) {
            btn.setOnClickListener(l);
        }
    }

    private void jump(int action) {
        // tryStart already absorbs not-found and security errors. These catches see anything else
        // thrown on the way, and both paths end in the same toast.
        try {
            if (action == ACTION_BATTERY) {
                jumpBattery();
            } else if (action == ACTION_AUTORUN) {
                jumpAppDetails(); // 自启动没有统一入口，进应用详情页手动设置
            } else if (action == ACTION_OVERLAY) {
                jumpOverlay();
            } else if (action == ACTION_NOTIFY) {
                jumpNotification();
            }
        } catch (ActivityNotFoundException e) {
            AppLog.w(TAG, "设置页被系统干掉 action=" + action + " " + e.getMessage());
            onJumpFailed();
        } catch (Throwable t) {
            AppLog.e(TAG, "跳设置页失败 action=" + action, t);
            onJumpFailed();
        }
    }

    /**
     * 电池：先直接请求本应用加入白名单，打不开再进白名单列表页。
     */
    private void jumpBattery() {
        // Only the button is hidden below API 23, and the row stays clickable, so this guard is
        // still reachable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onJumpFailed();
            return;
        }
        // The request action needs the package URI to target this app. The list-page fallback
        // takes no data.
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        i.setData(Uri.parse("package:" + getPackageName()));
        if (tryStart(i)) {
            return;
        }
        i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (tryStart(i)) {
            return;
        }
        onJumpFailed();
    }

    /** 悬浮窗：先带包名直达本应用，打不开再进不带包名的列表页。 */
    private void jumpOverlay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onJumpFailed();
            return;
        }
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        i.setData(Uri.parse("package:" + getPackageName()));
        if (tryStart(i)) {
            return;
        }
        // This is the same action without a package URI, for systems that only resolve the generic
        // form.
        i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        if (tryStart(i)) {
            return;
        }
        onJumpFailed();
    }

    /** 通知：26 起直接进应用通知设置页，否则退到应用详情页。 */
    private void jumpNotification() {
        // Here the app is identified by the EXTRA_APP_PACKAGE extra rather than by a data URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            if (tryStart(i)) {
                return;
            }
        }
        // 26 以下或通知页打不开时退到应用详情页
        jumpAppDetails();
    }

    /** 应用详情页，作为最后的兜底入口。 */
    private void jumpAppDetails() {
        // This is the last fallback for both autorun and notifications. If it fails, the user sees
        // exactly one toast.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        if (tryStart(i)) {
            return;
        }
        onJumpFailed();
    }

    /**
     * 启动 Intent，不外抛：找不到 Activity 或被系统拒绝时记日志并返回 false。
     */
    private boolean tryStart(Intent intent) {
        try {
            // Returning true only means startActivity did not throw, not that the page is showing.
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.w(TAG, "intent 无对应 Activity: " + intent.getAction() + " / " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            AppLog.w(TAG, "intent 被系统拒绝: " + intent.getAction() + " / " + e.getMessage());
            return false;
        }
    }

    /** 跳转失败时弹提示。 */
    private void onJumpFailed() {
        // Every failure path, whether version guard, exhausted fallbacks or an unexpected
        // throwable, converges here.
        Toast.makeText(this, R.string.ka_jump_failed, Toast.LENGTH_LONG).show();
    }
}
