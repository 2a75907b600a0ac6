/*
 * Shows a camera preview under an instruction line and reads QR codes from the preview frames. It
 * returns the first text that starts with "ssc1:" to the caller, in the extra "qr" with RESULT_OK.
 * onResume opens and configures the camera, and the preview starts once the surface exists (at
 * once when it still does from before a pause).
 * onPause stops the focus timer and releases the camera. onPreviewFrame and the focus timer share
 * cam, done and afPulse, and both do nothing once done is set or cam is cleared.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

public final class ScanActivity extends Activity implements Camera.PreviewCallback {

    private Camera cam;
    private SurfaceView surfaceView;
    /**
     * Set once a matching code is read; volatile so the focus runnable and any frames still
     * arriving see it.
     */
    private volatile boolean done;
    /**
     * Only the lowest bit is used, so wrapping past Integer.MAX_VALUE still alternates.
     */
    private int frame;
    /**
     * True only while the camera is open in plain auto-focus mode.
     */
    private boolean afPulse;
    /**
     * The surface callback of the latest onResume; it replaces the earlier one on the holder.
     */
    private SurfaceHolder.Callback holderCb;
    private final Handler autoFocusHandler = new Handler(Looper.getMainLooper());

    /**
     * Triggers a one-shot focus every 1400 ms and re-posts itself, so removeCallbacks in onPause
     * is what ends the loop.
     */
    private final Runnable afTick = new Runnable() {
        public void run() {
            // Read once so the null check and the autoFocus call use the same reference.
            final Camera c = cam;
            if (done || c == null || !afPulse) return;
            try { c.autoFocus(null); } catch (Exception ignored) {}
            autoFocusHandler.postDelayed(this, 1400);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackgroundColor(Color.BLACK);
        TextView t = new TextView(this);
        t.setText("对准对方手机『出示二维码』页面\n\n保持 15～40 厘米，光要够");
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 46), 0, Ui.dp(this, 10));
        v.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        surfaceView = new SurfaceView(this);
        // Zero height with weight 1 lets the preview fill whatever height the text leaves.
        v.addView(surfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            cam = Camera.open();
            Camera.Parameters p = cam.getParameters();
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            // Starts from the first listed size and keeps the largest area with width at most
            // 1280; for [640x480, 1920x1080, 1280x720], 1920 is skipped and 1280x720 (921600
            // pixels) beats 640x480 (307200).
            Camera.Size best = sizes.get(0);
            for (Camera.Size s : sizes) {
                if (s.width <= 1280 && s.width * s.height > best.width * best.height) best = s;
            }
            p.setPreviewSize(best.width, best.height);
            // Only plain auto focus needs periodic autoFocus() calls
            boolean canPulse = false;
            List<String> focusModes = p.getSupportedFocusModes();
            if (focusModes != null) {
                // Continuous modes refocus by themselves, so canPulse stays false; if no listed
                // mode matches, the focus mode is left unchanged.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    canPulse = true;
                }
            }
            afPulse = canPulse;
            cam.setParameters(p);
            // Rotates only the on-screen preview; the frames passed to onPreviewFrame keep the
            // sensor orientation.
            cam.setDisplayOrientation(90);
            cam.setPreviewCallback(this);
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(holderCb);
            holder.addCallback(holderCb = new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder h) {
                    try {
                        // The preview display needs an existing surface, which is why the preview
                        // starts here rather than in onResume.
                        cam.setPreviewDisplay(h);
                        cam.startPreview();
                        if (afPulse) autoFocusHandler.post(afTick);
                    } catch (Exception ignored) {}
                }
                public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
                public void surfaceDestroyed(SurfaceHolder h) {}
            });
            // After a pause the surface may still exist, and surfaceCreated does not come again.
            if (holder.getSurface() != null && holder.getSurface().isValid()) holderCb.surfaceCreated(holder);
        } catch (Exception e) {
            // Any failure while opening or configuring ends the activity without setting a result.
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Stopped before release so afTick cannot call autoFocus on a released camera.
        autoFocusHandler.removeCallbacks(afTick);
        afPulse = false;
        if (cam != null) {
            // Clearing the callback first stops further frames being delivered for this camera.
            try { cam.setPreviewCallback(null); cam.release(); } catch (Exception ignored) {}
            cam = null;
        }
        super.onPause();
    }

    public void onPreviewFrame(byte[] data, Camera c) {
        if (done || cam == null) return;
        // Decode every other frame
        if ((frame++ & 1) != 0) return;
        Camera.Size s = c.getParameters().getPreviewSize();
        try {
            // Reads only the luminance plane at the start of the buffer, over the whole frame with
            // no crop and no mirroring.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, s.width, s.height, 0, 0, s.width, s.height, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            // Throws when no code is found; the outer catch swallows it so the next even frame is
            // tried.
            Result r = new MultiFormatReader().decode(bmp);
            String t = r.getText();
            if (t != null && t.startsWith("ssc1:")) {
                // Set before finish so frames still queued return at once.
                done = true;
                try {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(90L);
                } catch (Exception ignored) {}
                Intent result = new Intent();
                result.putExtra("qr", t);
                setResult(RESULT_OK, result);
                finish();
            }
        } catch (Exception ignored) {}
    }

}
