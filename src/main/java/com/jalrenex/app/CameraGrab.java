/*
 * Opens one camera, preferring the front one, and streams its frames through a camera2 capture
 * session into two surfaces at once: the caller's preview SurfaceTexture and an encoder input
 * surface. All camera callbacks run on a private HandlerThread that start creates. The first-frame
 * notice and every failure message are posted to the caller's main handler. stop closes the
 * session, the device and the thread (a device still opening is closed when it opens).
 */
package com.jalrenex.app;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 前置相机采集 — camera2：画面同时送到本地预览和编码器 surface。
 * 出错时通过 OnFail 在主线程报原因。
 */
final class CameraGrab {
    private volatile CameraDevice dev;
    /** Set by stop; a device that opens after it is closed at once. */
    private volatile boolean stopped;
    private CameraCaptureSession session;
    private Surface encSurface;
    /**
     * Created fresh by each start and quit by stop.
     */
    private HandlerThread handlerThread;
    private Handler handler, mainH;
    /**
     * Used as both ends of the auto-exposure FPS range, asking for a fixed 12 frames per second.
     */
    private static final int FPS = 12; // 采集帧率

    /**
     * Always invoked through the main handler, never on the camera thread.
     */
    interface OnFail { void fail(String reason); }
    /** 开始出帧时在主线程回调一次 */
    public volatile Runnable onFirstFrame;
    /** 相机传感器方向角；-1=未知 */
    public volatile int sensorOrient = -1;

    /** 打开前置相机：帧同时送进预览 SurfaceTexture 和编码器 surface。 */
    void start(Context ctx, String label, SurfaceTexture local, Size localSize,
               Surface encoderSurface, Handler main, OnFail onFail) {
        // Every synchronous failure, including having no camera id, becomes an OnFail message
        // instead of an exception.
        try {
            this.mainH = main;
            handlerThread = new HandlerThread("ssc-cam");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String id = pickFront(cm);
            // 先读传感器方向
            try { Integer so = cm.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION);
                // If the characteristics cannot be read, sensorOrient stays -1 and the activity
                // sends no angle.
                if (so != null) sensorOrient = so; } catch (Exception ignored) {}
            encSurface = encoderSurface;
            // openCamera returns at once; the rest of the setup continues in these callbacks on
            // the camera thread.
            cm.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) {
                    dev = d;
                    if (stopped) { d.close(); Looper.myLooper().quitSafely(); return; }
                    try {
                        // 预览缓冲尺寸与采集尺寸一致
                        local.setDefaultBufferSize(localSize.getWidth(), localSize.getHeight());
                        // 两路输出：本地预览 + 编码器
                        List<Surface> targets = new ArrayList<>(Arrays.asList(
                                new Surface(local), encoderSurface));
                        // The session must be created with every surface the repeating request
                        // will target, here the preview and the encoder.
                        d.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession s) {
                                // Stored so stop can close it.
                                session = s;
                                try {
                                    CaptureRequest.Builder b = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    b.addTarget(new Surface(local));
                                    if (encSurface != null) b.addTarget(encSurface);
                                    // 固定帧率
                                    b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(FPS, FPS));
                                    // A repeating request keeps producing frames into both targets
                                    // until the session closes.
                                    s.setRepeatingRequest(b.build(), new CameraCaptureSession.CaptureCallback() {
                                        @Override public void onCaptureStarted(CameraCaptureSession sess,
                                                CaptureRequest req, long ts, long frameNum) {
                                            // 首帧：只通知一次
                                            Runnable r = onFirstFrame; if (r != null) {
                                                // Clearing the field before posting makes the notice
                                                // fire at most once, though onCaptureStarted runs
                                                // for every frame.
                                                onFirstFrame = null;
                                                if (mainH != null) mainH.post(r);
                                            }
                                        }
                                    }, handler);
                                    Log.i("SSC-VID", "相机开播 id="+id+" 双路(预览+编码) 传感器角="+sensorOrient);
                                } catch (Exception e) { main.post(() -> onFail.fail("抓取环启动失败")); }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession s) {
                                main.post(() -> onFail.fail("会话配不起来"));
                            }
                        }, handler);
                    } catch (Exception e) { main.post(() -> onFail.fail("预览挂接失败")); }
                }
                @Override public void onDisconnected(CameraDevice d) {
                    // A lost or failed device is closed at once and reported; capture does not
                    // restart on its own.
                    d.close(); main.post(() -> onFail.fail("相机被系统收回"));
                }
                @Override public void onError(CameraDevice d, int err) {
                    d.close(); main.post(() -> onFail.fail("相机错误" + err));
                }
            }, handler);
        } catch (SecurityException se) {
            // openCamera throws SecurityException when the CAMERA permission is not granted.
            main.post(() -> onFail.fail("没有相机权限"));
        } catch (Exception e) {
            main.post(() -> onFail.fail("相机打不开"));
        }
    }

    /**
     * Returns the first id whose lens faces front, otherwise the first id of any kind; with no
     * cameras the array access throws, and start reports a generic open failure.
     */
    private String pickFront(CameraManager cm) throws Exception {
        for (String id : cm.getCameraIdList()) {
            Integer f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == CameraCharacteristics.LENS_FACING_FRONT) return id;
        }
        return cm.getCameraIdList()[0];
    }

    /**
     * Each close has its own try so one failure does not skip the rest; quitSafely lets queued
     * callbacks finish, and nulling the fields makes a second stop do nothing. Before the device
     * has opened, the thread stays up so that onOpened can close it.
     */
    void stop() {
        stopped = true;
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        try { if (dev != null) dev.close(); } catch (Exception ignored) {}
        try { if (handlerThread != null && dev != null) handlerThread.quitSafely(); } catch (Exception ignored) {}
        session = null; dev = null; handlerThread = null;
    }
}
