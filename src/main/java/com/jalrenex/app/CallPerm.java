/*
 * Asks for the microphone permission from a blank page and passes the outcome to
 * CallEngine.onPermResult along with the action that started the request. The notification answer
 * path instead brings signal and answer extras, feeds the signal to CallEngine, and skips the
 * dialog when the permission is already held.
 */
package com.jalrenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 要麦克风权限用的小页面。
 * 结果交给 CallEngine.onPermResult，按发起时的动作继续。
 */
public final class CallPerm extends Activity {
    public static final String EXTRA_SIGNAL = "signal";
    private static volatile int pendingAct; // 2=接听，0=无
    /**
     * Starts the page from the application context, so FLAG_ACTIVITY_NEW_TASK is required;
     * pendingAct must be set first because the result handler reads it later.
     */
    public static void ask(int act){
        pendingAct = act; // 批完后 CallEngine 按这个动作继续
        SscApp.ctx.startActivity(new Intent(SscApp.ctx, CallPerm.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // 从通知的"接听"进来：先把带来的信令交给 CallEngine；已有麦权限就直接接，不再弹框
        if (getIntent().getStringExtra(EXTRA_SIGNAL) != null
                && getIntent().getBooleanExtra("answer", false)) {
            String sig = getIntent().getStringExtra(EXTRA_SIGNAL);
            String peer = getIntent().getStringExtra("peer");
            if (peer != null) CallEngine.onSignal(peer, sig);
            pendingAct = 2;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED){
                CallEngine.get().answerFromNotification(); // 已有麦权限：直接开接通流程
                finish();
                return;
            }
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},44);
    }
    @Override public void onRequestPermissionsResult(int rc,String[] p,int[] r){
        super.onRequestPermissionsResult(rc,p,r);
        // ok is false for another request code or an empty result array, as when the dialog is
        // dismissed.
        boolean ok = rc==44 && r.length>0 && r[0]==PackageManager.PERMISSION_GRANTED;
        CallEngine.get().onPermResult(ok, pendingAct); // 按发起时的动作处理权限结果
        pendingAct=0; finish();
    }
}
