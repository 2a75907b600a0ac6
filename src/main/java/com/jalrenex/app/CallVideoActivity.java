/*
 * Shows a full-screen video call: the peer's decoded picture fills a large TextureView, and the
 * local camera preview sits in a small corner view, with a status line, a timer and mute, camera
 * and hang-up buttons. It only runs while CallEngine reports a video call and takes its
 * VideoEngine from there. The remote surface feeds the decoder, while the local surface and the
 * encoder surface feed CameraGrab. applyTransforms recomputes both view transforms when sizes, rotation
 * or the saved self angle change, and tick polls the engine to update the timer and close the page
 * when the call ends.
 */
package com.jalrenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 视频通话全屏页：对方大画面 + 自己小窗 + 底部 挂断/静音/关摄像头 + 通话计时。
 * 悬浮窗点击也回到这里。
 */
public class CallVideoActivity extends Activity {
    private TextureView remote, local;
    private TextView status, timer, btnMute, btnCam, btnEnd, blackHint;
    private VideoEngine vid;
    private CameraGrab cam;
    private long startMs;
    /**
     * Set to false in onDestroy so the self-posting tick loop stops.
     */
    private volatile boolean alive = true;

    /**
     * NEW_TASK lets callers with a non-activity context, such as CallTap's receiver, start the
     * page; REORDER_TO_FRONT brings an existing instance forward.
     */
    public static Intent intent(Context c){
        return new Intent(c, CallVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override protected void onCreate(Bundle b){
        Log.i("SSC-CALL","通话视频窗 onCreate（该可见了）");
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 方向跟随重力传感器
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        CallEngine e = CallEngine.inst();
        Log.i("SSC-VID","视频页拉起：engine="+(e!=null)+" isVideoNow="+(e!=null&&e.isVideoNow()));
        // Without an engine or an active video call there is nothing to show, so the page closes
        // before building any views.
        if (e == null || !e.isVideoNow()) { finish(); return; }
        vid = e.videoNow();
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF000000);

        // 对方大画面
        remote = new TextureView(this);
        root.addView(remote, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // 自己小窗（右上）
        local = new TextureView(this);
        // dp converts to pixels, so at density 2.0 the corner view is 192 by 256 pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(96), dp(128));
        lp.gravity = Gravity.END | Gravity.TOP; lp.setMargins(dp(10), dp(36), dp(10), 0);
        root.addView(local, lp);

        // 顶部：状态
        status = new TextView(this); status.setTextColor(0xFFFFFFFF); status.setTextSize(13);
        status.setText("正在传画面…");
        FrameLayout.LayoutParams st = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT); st.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL; st.topMargin = dp(12);
        root.addView(status, st);
        // 黑屏提示（对方关摄像头等情况盖在大窗上）
        blackHint = new TextView(this); blackHint.setTextColor(0xFF94A3B8); blackHint.setTextSize(16);
        blackHint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bh = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(120)); bh.gravity=Gravity.CENTER;
        root.addView(blackHint, bh);
        // 计时
        timer = new TextView(this); timer.setTextColor(0xFFFFFFFF); timer.setTextSize(15);
        FrameLayout.LayoutParams tm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT); tm.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL; tm.bottomMargin = dp(120);
        root.addView(timer, tm);

        // 大窗/小窗尺寸变了就重算画面矩阵
        View.OnLayoutChangeListener relayout = (v,l,t,r,bt,ol,ot,orr,ob) -> applyTransforms();
        remote.addOnLayoutChangeListener(relayout); local.addOnLayoutChangeListener(relayout);

        // 底部按钮条
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(76));
        bl.gravity = Gravity.BOTTOM; bl.bottomMargin = dp(26);
        root.addView(bar, bl);
        btnMute = pill("静音");
        btnCam = pill("关摄像头");
        btnEnd = pill("挂断"); btnEnd.setTextColor(0xFF000000); btnEnd.setBackgroundColor(0xFFFB7185);
        bar.addView(btnMute); bar.addView(btnCam); bar.addView(btnEnd);

        btnMute.setOnClickListener(v -> { CallEngine en = CallEngine.inst(); if (en == null) return;
            en.toggleMuteFromFloat(); btnMute.setText(en.isMutedNow()?"恢复声音":"静音"); });
        btnCam.setOnClickListener(v -> {
            if (vid == null) return;
            // 切换摄像头开关
            if (vidCamOff = !vidCamOff) {
                if (cam != null) { cam.stop(); cam = null; }
                CallEngine en = CallEngine.inst(); if (en!=null) en.sendCamCtrl(false);
                btnCam.setText("开摄像头"); blackHint.setText("摄像头已关 · 纯语音继续");
            } else {
                CallEngine en = CallEngine.inst(); if (en!=null) en.sendCamCtrl(true);
                // 重开摄像头
                if (local!=null && local.isAvailable()) tryOpenCamera(local.getSurfaceTexture());
                btnCam.setText("关摄像头"); blackHint.setText("");
            }
        });
        // Hangs up through the engine and closes the page at once instead of waiting for tick to
        // see the call over.
        btnEnd.setOnClickListener(v -> { CallEngine en = CallEngine.inst(); if (en != null) en.hangupFromFloat(); finish(); });

        setContentView(root);

        // 大窗：解码器吃 TextureView 的 surface
        remote.setOpaque(true);
        remote.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
            public void onSurfaceTextureAvailable(SurfaceTexture st,int w,int h){
                // The decoder can only start once the remote view has a SurfaceTexture to wrap in
                // a Surface.
                if (vid != null) vid.startDecoder(new Surface(st));
                applyTransforms();
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st){ return true; }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){} public void onSurfaceTextureUpdated(SurfaceTexture s){}
        });
        // 自己小窗：相机预览 + 喂编码 surface
        local.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
            public void onSurfaceTextureAvailable(SurfaceTexture st,int w,int h){ tryOpenCamera(st); }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st){ return true; }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){} public void onSurfaceTextureUpdated(SurfaceTexture s){}
        });
        // Reads the saved self angle before the first layout triggers applyTransforms.
        loadSelfRot();
        // 点一下自己小窗 = 转 90°
        local.setClickable(true); local.setOnClickListener(v -> cycleSelfRot());

        status.setText("正在传画面…（自己画面歪了就点一下右上角小窗转正）");
        startMs = System.currentTimeMillis();
        tick();
    }

    private void tryOpenCamera(SurfaceTexture st){
        CallEngine e = CallEngine.inst();
        if (e == null || vid == null) return;
        // 没有麦克风权限就不启采集
        if (!(e.micGranted())) return;
        boolean camOk = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (!camOk) {
            Log.i("SSC-VID","相机权限未给：视频先不启动，走纯语音");
            status.setText("没有相机权限—纯语音进行中（去系统设置授予后重进可开画面）"); return;
        }
        if (cam == null) cam = new CameraGrab();
        // 优先用已有的编码器 surface，没有就启动编码器
        Surface feed = vid.encoderSurface();
        if (feed == null) feed = vid.startEncoder();
        if (feed == null) { status.setText("本机编码器没起来—纯语音进行中"); return; }
        // Runs once on the main thread when capture starts; the sensor angle is sent only when
        // CameraGrab could read it, since -1 means unknown.
        cam.onFirstFrame = () -> { applyTransforms();
            // 首帧到了：把传感器角度发给对方
            CallEngine en = CallEngine.inst(); if (en!=null && cam!=null && cam.sensorOrient>=0) en.sendVideoRot(cam.sensorOrient); };
        // Failures arrive through the main handler; the status line tells the user the call goes
        // on as audio only.
        cam.start(this, null, st, VideoEngine.CAP, feed, new Handler(getMainLooper()), reason ->
            runOnUiThread(() -> status.setText("视频断了("+reason+")—纯语音继续")));
    }

    private void tick(){
        if (!alive) return;
        CallEngine e = CallEngine.inst();
        // Polling is how the page notices the call ending or the engine going away.
        if (e == null || e.isCallOver()) { finish(); return; }
        long s = (System.currentTimeMillis()-startMs)/1000;
        // Example: 125 seconds elapsed gives 125/60 = 2 and 125%60 = 5, shown as 2:05.
        timer.setText(String.format("%d:%02d", s/60, s%60));
        // Rescheduled every 900 ms, under one second, through the decor view's handler on the main
        // thread.
        getWindow().getDecorView().postDelayed(this::tick, 900);
    }

    /** 回页：注册对方摄像头变化 + 把已开的采集重新拴到这页小窗 */
    @Override protected void onResume() {
        super.onResume();
        CallEngine e = CallEngine.inst();
        // Registered here and removed in onPause, so peer camera changes update the hint only
        // while the page is in the foreground.
        if (e != null) e.camPeerCb = on -> runOnUiThread(() -> {
            blackHint.setText(on ? "" : "对方关了摄像头 · 纯语音听个响");
            applyTransforms();
        });
        // 采集还在就重开一次
        if (local != null && local.isAvailable()) {
            // onPause closed the camera; it reopens unless the user switched it off, closing any
            // old session before a new one starts.
            if (cam != null) { cam.stop(); cam = null; }
            if (!vidCamOff) tryOpenCamera(local.getSurfaceTexture());
        }
    }

    /** 离开页面：注销对方摄像头回调并关相机 */
    @Override protected void onPause() {
        super.onPause();
        CallEngine e = CallEngine.inst();
        if (e != null) e.camPeerCb = null;
        if (cam != null) { cam.stop(); cam = null; }
    }

    /** 转屏：重算画面矩阵，摄像头开着就重开采集 */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        applyTransforms();
        // vidCamOff is checked so turning the screen does not restart a camera the user switched
        // off.
        if (!vidCamOff && local != null && local.isAvailable()) { if (cam != null) { cam.stop(); cam = null; } tryOpenCamera(local.getSurfaceTexture()); }
    }

    // ===== 画面朝向 =====
    private int engineRot(){ return 90; } // 对方画面固定转 90°

    /**
     * Stepped through 0, 90, 180 and 270, stored per Build.MODEL in the callrot preferences with a
     * default of 0.
     */
    private int selfRot;                                 // 自己小窗的旋转角，按机型记住
    private void loadSelfRot(){ selfRot = getSharedPreferences("callrot", MODE_PRIVATE).getInt(Build.MODEL, 0); }
    /**
     * Example: 270 + 90 = 360, and 360 % 360 wraps back to 0; the new angle is saved and applied
     * at once.
     */
    private void cycleSelfRot(){ selfRot = (selfRot + 90) % 360; getSharedPreferences("callrot", MODE_PRIVATE).edit().putInt(Build.MODEL, selfRot).apply(); applyTransforms(); }

    /** 对方画面：先等比塞进容器中心，再绕中心转 rot 度，再放大到撑满容器。 */
    private static Matrix fillMatrix(View v, int srcW, int srcH, float rot){
        Matrix m = new Matrix();
        float cw = v.getWidth(), ch = v.getHeight();
        // Before layout the width or height is zero, and the identity matrix is returned.
        if (cw <= 0 || ch <= 0) return m;
        float ccx = cw/2f, ccy = ch/2f;
        // 1) 把源帧等比放进容器中心
        float vw = srcW, vh = srcH;
        float fit = Math.min(cw/vw, ch/vh);
        float nw = vw*fit, nh = vh*fit;
        // A TextureView stretches its content over the whole view, so the mapping starts from the
        // view rectangle, not the source frame.
        m.setRectToRect(new RectF(0,0,cw,ch), new RectF(ccx-nw/2, ccy-nh/2, ccx+nw/2, ccy+nh/2), Matrix.ScaleToFit.FILL);
        // 2) 绕中心转
        m.postRotate(rot, ccx, ccy);
        // 3) 转后宽高按旋转角交换，算撑满的放大倍数
        float rw = (Math.abs(rot)%180==90) ? nh : nw, rh = (Math.abs(rot)%180==90) ? nw : nh;
        float s = Math.min(cw/rw, ch/rh);
        m.postScale(s, s, ccx, ccy);
        return m;
    }

    /** 重算自己小窗和对方大窗的画面矩阵 */
    private void applyTransforms(){
        // 自己小窗：按记下的角度转，转成横向时缩小以免出框
        local.post(() -> { Matrix lm = new Matrix();
            float cw=local.getWidth(), ch=local.getHeight();
            final int self = selfRot;
            // Only 90 and 270 need shrinking: a 96x128 dp view turned 90 degrees is scaled by
            // 96/128 = 0.75 so the rotated picture fits the narrower side.
            if (self != 0 && cw>0 && ch>0){ lm.postRotate(self, cw/2f, ch/2f);
                if (self%180 != 0) { float vs = Math.min(cw,ch)/Math.max(cw,ch); lm.postScale(vs, vs, cw/2f, ch/2f); } }
            try{ local.setTransform(lm); }catch(Exception ignored){} });
        // 对方大窗
        remote.post(() -> { try{ remote.setTransform(fillMatrix(remote, VideoEngine.CAP.getWidth(), VideoEngine.CAP.getHeight(), -engineRot())); }
            catch(Exception ignored){} });
    }

    @Override protected void onDestroy() { alive=false; if (cam!=null) cam.stop(); super.onDestroy(); }

    private TextView pill(String s){ TextView t=new TextView(this); t.setText(s); t.setTextColor(0xFFFFFFFF); t.setTextSize(15);
        t.setGravity(Gravity.CENTER); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(100), dp(52));
        p.leftMargin=dp(8); p.rightMargin=dp(8); t.setLayoutParams(p); t.setBackgroundColor(0xFF1C2740); return t; }
    /**
     * True after the user turned the camera off; while set, rotation leaves capture closed.
     */
    private boolean vidCamOff;
    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 + 0.5, truncated to 26.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
}
