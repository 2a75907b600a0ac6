/*
 * Foreground service that keeps the process alive with an ongoing low-importance notification. On
 * creation it waits up to 10 s for SscApp's boot to create the network layer, then starts it. A
 * start intent carrying an "ssctest" extra runs probeTrigger on SSCNet with the friend ids and the
 * directory client.
 */
package com.jalrenex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.jalrenex.core.FriendBook;

import java.util.ArrayList;
import java.util.List;

public final class SscService extends Service {


    public static volatile boolean alive = false;
    @Override public void onCreate() {
        super.onCreate();
        startOwnForeground();
        alive = true;
        new Thread(() -> { int w=0;
            // Makes up to 100 checks 100 ms apart, about 10 s; if net is still null afterwards,
            // nothing is started.
            while (w<100 && SscApp.I.net==null){ try{Thread.sleep(100);}catch(InterruptedException e){ return;} w++; }
            try { if(SscApp.I.net!=null) SscApp.I.net.start(); }
            catch (Exception e){ SscApp.bootError = (SscApp.bootError==null?"":SscApp.bootError+"\n")+"网络层启动失败："+e; SscApp.I.notifyUi(); }
        }, "ssc-svc-wait").start();
    }

    private void startOwnForeground() {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("ssc_live", "SSC 运行中",
            NotificationManager.IMPORTANCE_MIN));
        Notification.Builder nb = new Notification.Builder(this, "ssc_live")
            .setSmallIcon(android.R.drawable.presence_online).setContentTitle("SSC 安全网络运行中")
            .setContentText("端到端加密 · 消息只走直连").setOngoing(true);
        // Uses notification id 1000 with the remote-messaging foreground type.
        startForeground(1000, nb.build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("ssctest")) {
            final String target = intent.getStringExtra("ssctest");
            new Thread(() -> {
                try {
                    // Waits up to ten 2 s rounds (20 s) and continues even if dir is still null.
                    int w = 0; while (w < 10 && SscApp.I.dir == null) { Thread.sleep(2000); w++; }
                    List<String> ids = new ArrayList<>();
                    // A null friend book yields an empty id list.
                    if (SscApp.I.book != null) for (FriendBook.Friend f : SscApp.I.book.all()) ids.add(f.id);
                    SscApp.I.net.probeTrigger(target, ids, SscApp.I.dir);
                } catch (Exception e) { System.err.println("取证服务扳机哑 " + e); }
            }, "ssc-probe-svc").start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    @Override public void onDestroy() { alive = false; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
