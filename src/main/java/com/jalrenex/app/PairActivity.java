/*
 * Runs one pairing and shows its authentication code large on the screen. As "initiator" it
 * connects straight to the addresses in PairState.ep (a pairing connection to the other phone's
 * SSCNet port), else through the directory relay under PairState.code; as "incoming" with relay
 * "1" it joins the relay; with no extras it takes the pairing socket that SSCNet handed to
 * AppUi. Pairing.exchange runs off the UI thread; "一致" confirms and makes the friend, and the
 * Pairing is closed when it fails, so the other phone learns of it at once, and when the screen ends.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrenex.core.Directory;
import com.jalrenex.core.Pairing;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** 配对页：双方屏幕显示同一个认证码，口头核对后确认。 */
public final class PairActivity extends Activity {
    /**
     * Volatile because run() sets it on the "ssc-pair" thread while close() reads it from the UI
     * thread, from fail on any thread and from onDestroy.
     */
    private volatile Pairing pairing;
    private TextView status, sas;
    private LinearLayout buttons;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDEDED);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 36), Ui.dp(this, 16), 0);
        TextView back = text(T.t("‹  配对", "‹  Pairing"), 18, 0xFF191919);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        status = text(T.t("正在连接对方…", "Connecting…"), 15, 0xFF191919);
        root.addView(status, mTop(24));
        sas = text("", 44, 0xFF191919);
        sas.setGravity(Gravity.CENTER);
        root.addView(sas, mTop(24));
        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        root.addView(buttons, mTop(24));
        setContentView(root);
        // Socket setup and exchange block on the network, so they run off the UI thread; the
        // screen shows "Connecting…" until showSas replaces it.
        new Thread(this::run, "ssc-pair").start();
    }

    private void run() {
        try {
            String mode = getIntent().getStringExtra("mode");
            String code = AddActivity.PairState.code;
            boolean initiator = "initiator".equals(mode);
            // Initiator dials PairState.ep directly; otherwise relay extra "1" forces s to null,
            // and anything else takes the socket AppUi holds. A null s from either source falls
            // through to the relay below, e.g. an initiator whose addresses all fail to connect.
            Socket s = initiator ? direct(AddActivity.PairState.ep)
                    : "1".equals(getIntent().getStringExtra("relay")) ? null : AppUi.takePending();
            if (s != null) pairing = new Pairing(s, SscApp.I.id, SscApp.I.myName, code, null, initiator);
            else if (initiator || "incoming".equals(mode)) {
                Directory.Client d = SscApp.I.dir;
                // The message becomes the visible failure text, since fail shows getMessage().
                if (d == null) throw new IOException("对方不在直连范围，且本机没有目录服务器");
                Socket r = d.relayOpen(code);
                // Relay path: the Pairing runs over the relay socket's streams, with r passed
                // along, under the same pairing code both sides typed.
                pairing = new Pairing(r.getInputStream(), r.getOutputStream(), () -> "", r, SscApp.I.id, SscApp.I.myName, code, null, initiator);
            } else throw new IOException("配对连接已失效");
            Pairing.Pending p = pairing.exchange();
            // Views may only be touched on the UI thread, so the pending result is posted there.
            runOnUiThread(() -> showSas(p));
        } catch (Exception e) {
            fail(e);
        }
    }

    /** A pairing connection to the first of the addresses that answers. */
    private static Socket direct(String eps) {
        // A null list yields null, which run() turns into the relay path.
        if (eps == null) return null;
        for (String ep : eps.split(",")) {
            int c = ep.trim().lastIndexOf(':');
            if (c <= 0) continue;
            try {
                Socket s = new Socket();
                // Each address gets 3000 ms to connect; refusal, timeout or a non-numeric port
                // falls through to the next entry.
                s.connect(new InetSocketAddress(ep.trim().substring(0, c), Integer.parseInt(ep.trim().substring(c + 1))), 3000);
                return s;
            } catch (Exception ignored) {}
        }
        return null;
    }

    private void showSas(Pairing.Pending p) {
        status.setText(T.t("对方：" + p.name + "\n两台手机显示的认证码一致，才点「一致」", "Peer: " + p.name + "\nConfirm only if both screens show the same code"));
        sas.setText(p.sas);
        // Buttons are removed first so "一致" cannot be pressed twice while confirm runs on its own
        // thread.
        buttons.addView(button("一致", Color.rgb(0x07, 0xC1, 0x60), () -> {
            buttons.removeAllViews();
            status.setText(T.t("等待对方确认…", "Waiting for the other side…"));
            new Thread(() -> {
                try {
                    // Order matters: confirm records the friend in the book, then the chat
                    // connection to p.id is opened, then the UI is told to refresh.
                    pairing.confirm(SscApp.I.book);
                    SscApp.I.net.connect(p.id);
                    SscApp.I.notifyUi();
                    runOnUiThread(() -> { status.setText(T.t("已加为好友：" + p.name, "Friends now: " + p.name)); sas.setTextColor(0xFF07C160); });
                } catch (Exception e) { fail(e); }
            }, "ssc-pair-ok").start();
        }));
        buttons.addView(button("不一致", Color.rgb(0xE6, 0x43, 0x40), () -> {
            // Closing ends the connection; the peer's own fail maps the resulting EOFException to
            // its "other side dropped the pairing" message.
            close();
            status.setText(T.t("认证码不一致，已放弃配对（可能有人在中间冒充）", "Codes differ: pairing dropped"));
            buttons.removeAllViews();
        }));
    }

    private void fail(Exception e) {
        // A null message falls back to toString() so the status line never shows "null".
        String m = e instanceof EOFException ? T.t("对方中断了配对（配对码不一致？）", "the other side dropped the pairing (codes differ?)")
                : e.getMessage() == null ? e.toString() : e.getMessage();
        // Closing happens on the calling thread before the UI post, so the connection ends even if
        // the activity is gone.
        close();
        runOnUiThread(() -> {
            // fail can arrive from a worker thread after the screen closed; its views are then
            // left alone.
            if (isDestroyed()) return;
            status.setText(T.t("配对失败：", "Pairing failed: ") + m);
            buttons.removeAllViews();
        });
    }

    private void close() {
        // The volatile field is read once so a concurrent assignment cannot change it between the
        // null check and close().
        Pairing p = pairing;
        if (p != null) try { p.close(); } catch (IOException ignored) {}
    }

    /**
     * Leaving the screen by back or finish also ends the pairing connection.
     */
    @Override protected void onDestroy() { close(); super.onDestroy(); }

    private TextView button(String label, int color, Runnable act) {
        TextView t = text(label, 18, Color.WHITE);
        t.setBackgroundColor(color); t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 24), Ui.dp(this, 12), Ui.dp(this, 24), Ui.dp(this, 12));
        // Equal side margins of 12 dp keep the two buttons apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.leftMargin = lp.rightMargin = Ui.dp(this, 12);
        t.setLayoutParams(lp);
        t.setOnClickListener(v -> act.run());
        return t;
    }
    private LinearLayout.LayoutParams mTop(int t) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = Ui.dp(this, t); return p; }
    /**
     * setTextSize without a unit takes scaled pixels (sp).
     */
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
}
