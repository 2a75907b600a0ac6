/*
 * Reacts to a tap on the call floating window: during a video call it brings CallVideoActivity
 * forward, otherwise it calls CallFloat.bump.
 */
package com.jalrenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** 悬浮窗被点 → 视频通话中弹视频页；否则交给 CallFloat.bump() */
public final class CallTap extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent in) {
        CallEngine e = CallEngine.inst();
        Log.i("SSC-CALL","通话窗被点：在通话中="+(e!=null&&e.isVideoNow())+"（false＝通话已散或未接通，不弹视频窗）");
        if (e != null && e.isVideoNow()) {
            ctx.startActivity(CallVideoActivity.intent(ctx));
        } else {
            CallFloat.bump();
        }
    }
}
