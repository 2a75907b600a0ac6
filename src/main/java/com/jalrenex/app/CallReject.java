/*
 * Handles the decline button of the incoming-call notification: it sends a REJECT signal with the
 * call's cid to the peer on a new thread, clears the local incoming call when a cid was found, and
 * stops both ringers.
 */
package com.jalrenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** 来电通知栏"拒绝"点了：回 REJECT 给对方。 */
public final class CallReject extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        String peer = in.getStringExtra("peer");
        String sig = in.getStringExtra("signal");
        // Without a peer or a ready network layer nothing is sent or stopped.
        if (peer == null || SscApp.I == null || SscApp.I.net == null) return;
        final String cid = CallEngine.jsonGet(sig==null?"":sig,"cid");
        Log.i("SSC-CALL","通知栏拒接 "+peer);
        new Thread(() -> SscApp.I.net.sendCallSignal(peer,
                "{\"ev\":\"REJECT\",\"cid\":\""+(cid==null?"":cid)+"\"}")).start();
        // 有 cid 才清掉本地这通来电
        if (cid != null) { try{ CallEngine.rejectFromNotification(peer, sig); }catch(Exception ignored){} }
        // 拒接后关掉铃声
        AppUi.stopCallRing();
        CallEngine.cancelRinger();
    }
}
