/*
 * Turns SSCNet callbacks into Android notifications, a looping ringtone with vibration, and UI
 * refreshes through app.notifyUi(). Every call signal goes to CallEngine first. Only a fresh
 * INVITE that the engine reports as incoming raises the call notification on the CH_CALL channel,
 * and tidyCallChannel rebuilds that channel before each post. Ringing state lives in static fields
 * shared by the start and stop methods and a 60-second daemon timer. Pairing sockets and
 * attachment progress are parked in static fields for activities to read later.
 */
package com.jalrenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.jalrenex.core.FriendBook;
import com.jalrenex.core.Identity;
import com.jalrenex.core.SSCNet;
import com.jalrenex.core.Store;

import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class AppUi implements SSCNet.Ui {
    private final SscApp app;
    public AppUi(SscApp app) { this.app = app; }
    /**
     * Progress per attachment id: "BAD" after a failure, a percentage while in flight, no entry
     * once complete. It is static and concurrent so screens can read it while network callbacks
     * write it.
     */
    public static final ConcurrentHashMap<String, String> attState = new ConcurrentHashMap<>();
    // ---- 铃声 + 静默通知 ----
    private volatile String lastRungSignal;   // 同一条来电信令只响一次
    static volatile Ringtone sCallRing;       // 正在响的系统默认铃声（stoppable）
    static volatile Vibrator sCallVib;
    private static Timer ringFuse;  // 60s 后强停铃声的保险
    // 循环播放系统默认来电铃声并按节奏震动。
    static synchronized void startCallRing() {
        try {
            // Stops any earlier tone and vibration first, so a repeated start replaces the ringing
            // rather than stacking it.
            stopCallRing0();
            Ringtone r = RingtoneManager.getRingtone(SscApp.ctx,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (r != null) {
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                try { r.setLooping(true); } catch (Exception ignored) {}
                r.play();
                sCallRing = r;
            }
            Vibrator v = (Vibrator) SscApp.ctx.getSystemService(
                    Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Waveform {0, 700, 1000} with repeat index 0 means no delay, buzz 700 ms, pause
                // 1000 ms, then loop from the start until stopCallRing0 cancels it.
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 700, 1000}, 0));
                sCallVib = v;
            }
        } catch (Exception ignored) {}
    }
    /** 通话通知频道。 */
    private static final String CH_CALL = "call_media_v6";
    /** 常驻通话通知的 id。 */
    public static final int ONGOING_ID = 21442;
    /** 常驻通话通知：ONGOING，点按回到主界面。 */
    public static void showOngoingCall(Context ctx, String name) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            Notification.Builder b = new Notification.Builder(ctx, CH_CALL)
                    .setSmallIcon(android.R.drawable.sym_action_call)
                    .setContentTitle(name)
                    .setContentText("\u70b9\u6309\u56de\u5230\u901a\u8bdd")
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(ctx, 7,
                            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // The fixed id 21442 makes a later call replace this notification, and
            // cancelOngoingCall removes it by the same id.
            nm.notify(ONGOING_ID, b.build());
        } catch (Exception ignored) {}
    }
    public static void cancelOngoingCall(Context ctx) {
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ONGOING_ID);
        } catch (Exception ignored) {}
    }

    /**
     * Each stop is guarded separately, so a failure stopping the tone still lets vibration be
     * cancelled; nulling the fields makes repeat calls no-ops.
     */
    static void stopCallRing0() {
        try { if (sCallRing != null) { sCallRing.stop(); sCallRing = null; } } catch (Exception ignored) {}
        try { if (sCallVib != null) { sCallVib.cancel(); sCallVib = null; } } catch (Exception ignored) {}
    }
    /** 停铃并取消保险定时器。 */
    static void stopCallRing() { stopCallRing0();
        // Also drops the pending 60 s fuse so it does not run after ringing ended normally.
        if (ringFuse != null) { ringFuse.cancel(); ringFuse = null; } }

    @Override public void onCallSignal(String fid, String sigJson) {
        stopCallRing0();            // 任何传入信令都停铃（挂断/应答）
        CallEngine.onSignal(fid, sigJson);
        CallEngine c = CallEngine.inst();
        // Rings only when CallEngine, after handling this signal, reports an unanswered incoming
        // call, the payload holds the quoted INVITE token, and the exact JSON differs from the
        // last one rung, so a resent invite is not notified twice.
        if (c != null && c.isIncomingNow() && sigJson != null && sigJson.contains("\"INVITE\"")
                 && !sigJson.equals(lastRungSignal)) {
            lastRungSignal = sigJson;
            // Video is inferred from the text "v":"1" in the signal; any other payload is treated
            // as voice.
            try { callRinger(fid, sigJson, sigJson.contains("\"v\":\"1\"")); } catch (Exception ignored) {}
        }
    }
    /** 删掉旧版本遗留的通话通知频道，再建当前的通话频道（频道一经创建声音即锁死，故换新频道名）。 */
    public static void tidyCallChannel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            try { nm.deleteNotificationChannel("ssccall"); } catch (Exception ignored) {}
            try { nm.deleteNotificationChannel("ssccall2"); } catch (Exception ignored) {}
            try { nm.deleteNotificationChannel("call_media_ring_v4"); } catch (Exception ignored) {}
            try { nm.deleteNotificationChannel("call_media_v4"); } catch (Exception ignored) {}
            try { nm.deleteNotificationChannel("call_media_v5"); } catch (Exception ignored) {}
            NotificationChannel ch = new NotificationChannel(
                    CH_CALL, "\u97f3\u89c6\u9891\u901a\u8bdd\u901a\u77e5", NotificationManager.IMPORTANCE_DEFAULT);
            // The channel's sound is the default ringtone with ringtone usage, so posting the
            // incoming-call notification on it rings.
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    private void armRingFuse() {
        if (ringFuse != null) ringFuse.cancel();
        // A daemon timer thread does not keep the process alive, and cancelling the previous one
        // first leaves only one fuse armed.
        ringFuse = new Timer(true);
        ringFuse.schedule(new TimerTask() { @Override public void run() {
            if (!CallEngine.callLive()) stopCallRing0(); // 60s 仍未接通则停铃
        } }, 60000);
    }
    /** 来电通知：含 接听/拒接 按钮，点主体回到通话浮窗。 */
    @SuppressWarnings("deprecation")
    private void callRinger(String fid, String sigJson, boolean isVideo) {
        armRingFuse();                                   // 60s 强停铃声保险
        try {
            FriendBook.Friend f = app.book.get(fid);
            String name = (f != null && f.name != null && !f.name.isEmpty()) ? f.name : fid;
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Rebuilt on every incoming call so the channel exists before nm.notify below.
            tidyCallChannel(app);
            // 接听 → CallPerm（携带来电信令）；拒接 → CallReject 广播。
            PendingIntent answerPi = PendingIntent.getActivity(app, 1,
                    new Intent(app, CallPerm.class)
                            .putExtra("peer", fid).putExtra("signal", sigJson).putExtra("answer", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // 点击主体 → CallTap 广播
            PendingIntent peekPi = PendingIntent.getBroadcast(app, 3,
                    new Intent(app, CallTap.class).putExtra("peer", fid), PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT);
            // Distinct request codes 1, 2 and 3 keep the answer, tap and reject PendingIntents
            // from replacing each other. FLAG_UPDATE_CURRENT refreshes their extras with the
            // newest peer and signal.
            PendingIntent rejectPi = PendingIntent.getBroadcast(app, 2,
                    new Intent(app, CallReject.class).putExtra("peer", fid).putExtra("signal", sigJson),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new Notification.Builder(app, CH_CALL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentTitle(name + (isVideo ? " \u9080\u8bf7\u4f60\u89c6\u9891\u901a\u8bdd"
                            : " \u9080\u8bf7\u4f60\u8bed\u97f3\u901a\u8bdd"))
                    .setContentText("\u70b9\u6309\u56de\u5230\u901a\u8bdd\u6d6e\u7a97")
                    .setContentIntent(peekPi)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)                      // 来电不可被划掉
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .addAction(new Notification.Action.Builder(0, "\u63a5\u542c", answerPi).build())
                    .addAction(new Notification.Action.Builder(0, "\u62d2\u63a5", rejectPi).build())
                    .build();
            // Fixed id 21440, separate from ONGOING_ID, so each new invite replaces the previous
            // incoming notification.
            nm.notify(21440, n);
        } catch (Exception e) { Log.w("SSC-CALL", "\u6765\u7535\u901a\u77e5\u5931\u8d25: " + e); }
    }

    @Override public void onMessage(String fid, Store.Msg m) {
        FriendBook.Friend f = app.book.get(fid);
        // The title uses the friend's name, or the first 12 characters of Identity.pretty(fid) for
        // an unknown sender; tapping opens that peer's chat.
        notif("SSC \u00b7 " + (f == null ? Identity.pretty(fid).substring(0, 12) : f.name), m.text,
                tap(ChatActivity.intentFor(app, fid)));
        app.notifyUi();
    }
    @Override public void onLinkState(String fid, boolean up) { app.notifyUi(); }
    public static volatile String lastSecurity;
    @Override public void onSecurity(int event, String fid, String detail) {
        // Keeps the latest detail and records every event in the friend book as "SEC" plus its
        // number. Only events 2, 1, 4 and 6 raise notifications, and only 2 and 6 open the chat on
        // tap.
        lastSecurity = detail;
        app.book.event("SEC" + event, fid, detail);
        if (event == 2) notif("\u26a0 \u5b89\u5168\u544a\u8b66", detail, tap(ChatActivity.intentFor(app, fid)));
        else if (event == 1) notif("\u5b89\u5168\u63d0\u9192", detail, null);
        else if (event == 4) notif("\u672c\u8d26\u53f7\u591a\u7aef\u540c\u6b65",
                detail + "\uff08\u6d88\u606f\u4f1a\u81ea\u52a8\u540c\u6b65\u5230\u8fd9\u53f0\uff09", null);
        else if (event == 6) notifSilent("\u597d\u53cb\u5f7b\u5e95\u65ad\u7ebf\uff1f", detail,
                tap(ChatActivity.intentFor(app, fid)));
        app.notifyUi();
    }
    /** 走 ssc_live 频道的轻通知。 */
    private void notifSilent(String title, String text, PendingIntent pi) {
        try {
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification.Builder(app, "ssc_live")
                    .setSmallIcon(android.R.drawable.presence_online)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(pi).setAutoCancel(true).build();
            // The id hashes "S" plus the title, so a second light notice with the same title
            // replaces the first.
            nm.notify(("S" + title).hashCode(), n);
        } catch (Exception ignored) {}
    }
    private PendingIntent tap(Intent i) {
        // The request code is the peer hash, so pending intents for different chats don't
        // overwrite one another; FLAG_ONE_SHOT lets each fire once.
        return PendingIntent.getActivity(app, peerHash(i), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
    }
    private static int peerHash(Intent i) {
        String fid = i.getStringExtra("fid");
        // Masking with 0x7fffffff clears the sign bit so the code is non-negative; intents without
        // a "fid" extra all share code 0.
        return fid == null ? 0 : fid.hashCode() & 0x7fffffff;
    }
    @Override public void onNearby() { app.notifyUi(); }

    public static Socket pendingPairSocket;
    @Override public void onPairSocket(Socket granted) {
        // 暂存配对连接，拉起配对页经 takePending() 取用
        pendingPairSocket = granted;
        Intent it = new Intent(app, PairActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(it);
        app.notifyUi();
    }
    /**
     * Hands the socket over and clears the field, so a second caller gets null instead of the same
     * connection.
     */
    public static Socket takePending() { Socket s = pendingPairSocket; pendingPairSocket = null; return s; }
    @Override public void onAttach(String fid, String attFid, long done, long total) {
        // Negative done marks failure. Completion needs total above zero; otherwise progress is
        // done*100/max(1,total), so 50 of 200 gives "25%" and done 0 with total 0 gives "0%".
        if (done < 0) attState.put(attFid, "BAD");
        else if (done >= total && total > 0) attState.remove(attFid);
        else attState.put(attFid, Math.max(0, done * 100 / Math.max(1, total)) + "%");
        app.notifyUi();
    }
    @Override public void onChat(String fid) { app.notifyUi(); }
    @Override public void onRead(String fid) { app.notifyUi(); }

    private void notif(String title, String text, PendingIntent pi) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "ssc2" channel is created on every call; creating an existing id again keeps the
        // user's settings, so this only makes sure the channel exists.
        NotificationChannel ch = new NotificationChannel("ssc2", "SSC \u6d88\u606f",
                NotificationManager.IMPORTANCE_HIGH);
        // VISIBILITY_SECRET hides these message notifications on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        ch.enableVibration(true); ch.enableLights(true);
        nm.createNotificationChannel(ch);
        Notification.Builder b = new Notification.Builder(app, "ssc2")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(text) ? "" : (text.length() > 60 ? text.substring(0, 60) : text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The id hashes the title with the current minute, so notifications with one title replace
        // each other within that minute and a new minute starts a new one.
        nm.notify((title + System.currentTimeMillis() / 60000).hashCode(), b.build());
    }
}
