/*
 * Shows a draggable overlay pill for an active call, built in code and attached to WindowManager
 * on the main thread. All state sits in static fields (the attached view, the window manager and
 * the answer/mute buttons), so show, hide, bump and dismiss act on the one window. Once attached,
 * tickLabel reposts itself every second to sync the label and buttons with CallEngine.inst(), and
 * calls dismiss when there is no engine or the call is over. dismiss clears view, which also ends
 * the loop.
 */
package com.jalrenex.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 通话悬浮小窗：状态标签 + 答/静/挂 按钮，可拖动，每秒刷新，通话结束自动移除。 */
public final class CallFloat {
    private static View view;
    private static WindowManager wm;
    private static final Handler ui = new Handler(Looper.getMainLooper());

    public static void show(final Context ctx) {
        // Everything runs through the main-looper handler, because views may only be added or
        // changed on the UI thread and callers may be on any thread.
        ui.post(() -> {
            try {
                if (!Settings.canDrawOverlays(ctx)) { Log.w("SSC-CALL", "\u5c0f\u7a97\u6ca1\u5f39\uff1a\u65e0\u60ac\u6d6e\u7a97\u6743\u9650"); return; }   // 无悬浮窗权限则不弹
                // A live window is reused and just made visible again, so repeated show calls
                // neither stack windows nor start a second tick loop.
                if (view != null) { Log.i("SSC-CALL", "\u5c0f\u7a97\u590d\u7528"); view.setVisibility(View.VISIBLE); return; }
                Context app = ctx.getApplicationContext();
                wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                // WRAP_CONTENT sizes the window to the pill, placed from the top-left corner via
                // lp.x and lp.y. FLAG_NOT_FOCUSABLE leaves key focus with the app underneath.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.START;
                lp.x = dp(app, 12); lp.y = dp(app, 90);

                LinearLayout row = new LinearLayout(app);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(app, 14), dp(app, 9), dp(app, 14), dp(app, 9));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xF01B2A38); bg.setCornerRadius(dp(app, 22));
                row.setBackground(bg);

                final TextView label = new TextView(app);
                label.setTextColor(0xFFE8F2F8); label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout btns = new LinearLayout(app);
                btns.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                bp.leftMargin = dp(app, 12);
                // 应答：来电且未应答时显示，点 → answerFromFloat
                TextView answer = littleBtn(app, "\u7b54", v -> {
                    CallEngine c = CallEngine.inst(); if (c != null) c.answerFromFloat(); refreshLabel(label, c);
                });
                // Hidden until the first tick, which shows it only while CallEngine reports an
                // incoming unanswered call.
                answer.setVisibility(View.GONE); answer.setTextColor(0xFF9BF5C0);
                // 静音开合：点 → toggleMuteFromFloat
                TextView mute = littleBtn(app, "\u9759", v -> {
                    CallEngine c = CallEngine.inst(); if (c != null) c.toggleMuteFromFloat(); refreshLabel(label, c);
                });
                TextView hangup = littleBtn(app, "\u6302", v -> {
                    // Hang-up dismisses at once instead of waiting for the next tick.
                    CallEngine c = CallEngine.inst(); if (c != null) c.hangupFromFloat(); dismiss();
                });
                btns.addView(answer); btns.addView(mute); btns.addView(hangup);
                row.addView(btns, bp);
                // 整体可拖
                // One-element array slots let the lambda keep the touch-down pointer and window
                // origin between events.
                final float[] dx = new float[2], dy = new float[2], ox = new float[2], oy = new float[2];
                row.setOnTouchListener((v, e) -> {
                    switch (e.getActionMasked()) {
                        // DOWN returns true so MOVE events keep arriving. MOVE sets origin plus
                        // finger travel: down at (100,300) with the window at (36,270), then a
                        // move to (150,280), gives (86,250). Touches consumed by the buttons'
                        // clicks don't start a drag.
                        case MotionEvent.ACTION_DOWN: dx[0]=e.getRawX(); dy[0]=e.getRawY(); ox[0]=lp.x; oy[0]=lp.y; return true;
                        case MotionEvent.ACTION_MOVE: lp.x=(int)(ox[0]+(e.getRawX()-dx[0])); lp.y=(int)(oy[0]+(e.getRawY()-dy[0]));
                            wm.updateViewLayout(view, lp); return true;
                    }
                    return false;
                });
                wm.addView(row, lp);
                // view is set only after addView succeeds, so a failed attach leaves show free to
                // try again.
                view = row;
                Log.i("SSC-CALL", "\u5c0f\u7a97\u5df2\u6302\u4e0a");
                // Button references are published for tickLabel before the first tick is
                // scheduled.
                dyn = new TextView[]{answer, mute};
                tickLabel(label);
            } catch (Exception ignored) {}
        });
    }
    /** 临时隐藏，不销毁。 */
    public static void hide() { ui.post(() -> { if (view != null) view.setVisibility(View.GONE); }); }
    /** 轻提醒：显示小窗并上下抖三下。 */
    public static void bump() { ui.post(() -> {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        Animation a = new TranslateAnimation(
                0, 0, 0, -40);
        a.setDuration(140);
        a.setRepeatMode(Animation.REVERSE);
        // Three 140 ms legs alternate 40 px up and back with REVERSE; without fillAfter the view
        // returns to its place at the end.
        a.setRepeatCount(2);
        view.startAnimation(a);
    }); }
    public static void dismiss() {
        // view is nulled even if removeView throws, which ends the tick loop at its next run.
        ui.post(() -> { try { if (view != null) wm.removeView(view); } catch (Exception ignored) {} view = null; });
    }

    private static TextView littleBtn(Context c, String s, View.OnClickListener o) {
        TextView b = new TextView(c); b.setText(s); b.setTextColor(0xFFE8F2F8);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setPadding(dp(c, 10), dp(c, 4), dp(c, 10), dp(c, 4));
        GradientDrawable g = new GradientDrawable(); g.setColor(0x33FFFFFF); g.setCornerRadius(dp(c, 14));
        b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.leftMargin = dp(c, 6);
        b.setLayoutParams(lp); b.setOnClickListener(o);
        return b;
    }
    /** 标签随通话态刷新（静音 + 状态文字）。 */
    static void refreshLabel(TextView label, CallEngine c) {
        label.setText(c == null ? "\u901a\u8bdd\u5df2\u7ed3\u675f" :
                ((c.isMutedNow() ? "\u5df2\u9759\u97f3 \u00b7 " : "") + c.floatStatusText()));
    }
    private static TextView[] dyn;   // [0]=应答(仅来电且未接显示) [1]=静音开合
    /** 只要小窗还在，每秒刷新一次标签与按钮；通话结束则移除小窗。 */
    private static void tickLabel(final TextView label) {
        ui.postDelayed(() -> {
            if (view == null) return;
            CallEngine c = CallEngine.inst();
            refreshLabel(label, c);
            // The label is refreshed first. The window is then removed when no CallEngine exists
            // or it reports the call over; otherwise the tick is rescheduled.
            if (c == null || c.isCallOver()) { dismiss(); return; }
            if (dyn != null) {
                dyn[0].setVisibility(c.isIncomingNow() ? View.VISIBLE : View.GONE);
                // Answer and mute never show together: answer while the call is incoming, mute
                // otherwise.
                dyn[1].setVisibility(c.isIncomingNow() ? View.GONE : View.VISIBLE);
            }
            tickLabel(label);
        }, 1000);
    }
    private static int dp(Context c, int v) {
        // Converts dp to pixels with the display density and truncates; at density 2.75, dp 12
        // gives 33.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }
}
