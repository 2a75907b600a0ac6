/*
 * Shows one image attachment full-screen and lets the user zoom, pan and save it. A background
 * thread finds the stored message whose att matches, exports it to a cache file and decodes a
 * downsampled bitmap. It then posts the bitmap to the main thread. Drawing combines a base matrix
 * that fits the image to the view with a user matrix built from gestures, and apply() keeps the
 * result clamped. Saving copies the cached file, not the bitmap, into MediaStore, and onDestroy
 * hands that file to MediaFiles.wipeAsync.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenex.core.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * App 内图片查看器：支持双指缩放、双击放大/还原、拖动平移，
 * 单击显隐顶部按钮栏，内置保存到相册按钮。
 */
public final class ImageActivity extends Activity {

    /**
     * Passes the conversation and attachment ids as extras. A non-Activity context has no task to
     * launch into, so FLAG_ACTIVITY_NEW_TASK is added only in that case.
     */
    public static void open(Context ctx, String fid, String att) {
        Intent it = new Intent(ctx, ImageActivity.class);
        it.putExtra("fid", fid);
        it.putExtra("att", att);
        if (!(ctx instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(it);
    }

    private ImageView iv;
    private final Matrix base = new Matrix();   // 等比适配屏幕居中
    /**
     * Holds only gesture changes on top of base, so resetting it returns the image to the fitted,
     * centred view.
     */
    private final Matrix user = new Matrix();   // 用户缩放+平移
    /**
     * Recomputed as base followed by user every time apply runs; it is never edited directly.
     */
    private final Matrix combo = new Matrix();
    private float minScale = 0.3f, maxScale = 10f;
    private float fitScale = 1f;

    private String fid, att;
    /**
     * Assigned on the loader thread. It stays null until that point, which saveToPictures checks
     * before copying.
     */
    private File cache;
    /**
     * Chooses what a double tap does: reset when true, zoom in when false.
     */
    private volatile boolean zoomedIn;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle s) {
        // Added before super.onCreate so the window is marked secure before any content appears,
        // which blocks screenshots and recents previews.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fid = getIntent().getStringExtra("fid");
        att = getIntent().getStringExtra("att");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        iv = new ImageView(this);
        // MATRIX scale type makes the ImageView draw through setImageMatrix, so the fit and zoom
        // below take effect.
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶部按钮栏（保存 / 关）
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.END | Gravity.TOP);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 42), Ui.dp(this, 14), Ui.dp(this, 6));
        TextView btnSave = btn("💾 保存");
        TextView btnClose = btn("✕");
        top.addView(btnSave); top.addView(btnClose);
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        btnClose.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveToPictures());

        // 手势
        ScaleGestureDetector sgd = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector d) {
                        float k = Math.max(minScale / userScale(), Math.min(maxScale / userScale(), d.getScaleFactor()));
                        user.postScale(k, k, d.getFocusX(), d.getFocusY());
                        // Measured against the fitted view, because user excludes base. Pinching
                        // back out never clears the flag, so the next double tap still resets.
                        if (userScale() > 1.05f) zoomedIn = true;
                        apply();
                        return true;
                    }
                });
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is what lets GestureDetector keep tracking the sequence
            // into scroll and double-tap events.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The distances are the change since the previous scroll event and point opposite
                // to the finger's motion, hence the negation. apply then clamps any overshoot.
                user.postTranslate(-dx, -dy); apply(); return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                if (zoomedIn) { user.reset(); zoomedIn = false; }
                else { user.postScale(3f, 3f, e.getX(), e.getY()); zoomedIn = true; }
                apply(); return true;
            }
            // Fires only once a double tap has been ruled out. It fades the bar between hidden and
            // shown, and the 0.5 threshold picks a sensible target even in mid-fade.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                float a = top.getAlpha();
                top.animate().alpha(a > 0.5f ? 0f : 1f).setDuration(160).start();
                return true;
            }
        });
        // Both detectors see every event. Only the gesture detector's result is returned.
        iv.setOnTouchListener((v, ev) -> { sgd.onTouchEvent(ev); return gd.onTouchEvent(ev); });

        // 异步加载原图（降采样到最多 20 MP）
        new Thread(() -> {
            try {
                Store.Msg pick = null;
                // Takes the first message whose att matches. If none matches, the IOException
                // below closes the viewer.
                for (Store.Msg m : SscApp.I.store.load(fid, SscApp.I.book.storeKey(fid))) {
                    if (att.equals(m.att)) { pick = m; break; }
                }
                if (pick == null) throw new IOException("消息已不存在");
                cache = new File(getCacheDir(), "view_" + att + ChatActivity.extOfPublic(pick.note));
                MediaFiles.wipeIfStale(cache);
                SscApp.I.net.exportAttachment(fid, pick, cache);
                BitmapFactory.Options bo = new BitmapFactory.Options();
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cache.getAbsolutePath(), bo);
                int sample = 1;
                while ((long) bo.outWidth / sample * bo.outHeight / sample > 20_000_000L) sample *= 2;
                bo.inJustDecodeBounds = false;
                bo.inSampleSize = sample;
                Bitmap bmp = BitmapFactory.decodeFile(cache.getAbsolutePath(), bo);
                // A null bitmap means the cached file could not be decoded as an image.
                if (bmp == null) throw new IOException("无法解码图片");
                ui.post(() -> show(bmp));
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                // Any load failure shows a message and closes the viewer, since there is nothing
                // to display.
                ui.post(() -> { Toast.makeText(this, "打开失败：" + msg, Toast.LENGTH_SHORT).show(); finish(); });
            }
        }, "ssc-view").start();
    }

    private TextView btn(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(15); t.setTextColor(0xFFFFFFFF);
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0x88000000); gd.setCornerRadius(Ui.dp(this, 14));
        t.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 10);
        t.setLayoutParams(lp);
        return t;
    }

    private int iw, ih;
    /**
     * The bitmap's own size is stored for apply. iv.post defers the fit until layout, when the
     * view size is known; a zero size leaves the matrices unchanged.
     */
    private void show(Bitmap b) {
        // Closed while loading: onDestroy may have run before the export, so the file is wiped here.
        if (isFinishing()) { MediaFiles.wipeAsync(cache); return; }
        iw = b.getWidth(); ih = b.getHeight();
        iv.setImageBitmap(b);
        iv.post(() -> {
            float vw = iv.getWidth(), vh = iv.getHeight();
            if (vw <= 0 || vh <= 0 || iw <= 0) return;
            // For example, a 1080x1920 view and a 4000x3000 image give min(0.27, 0.64) = 0.27. The
            // image scales to 1080x810 and is shifted down (1920 - 810) / 2 = 555.
            fitScale = Math.min(vw / iw, vh / ih);
            base.setScale(fitScale, fitScale);
            base.postTranslate((vw - iw * fitScale) / 2f, (vh - ih * fitScale) / 2f);
            user.reset(); zoomedIn = false;
            apply();
        });
    }

    private float userScale() {
        float[] v = new float[9]; user.getValues(v); return v[Matrix.MSCALE_X];
    }

    private void apply() {
        // Maps the image bounds through the current transform and then corrects user itself, so
        // the fix carries into later gestures.
        combo.set(base); combo.postConcat(user);
        RectF r = new RectF(0, 0, iw, ih);
        combo.mapRect(r);
        float vw = iv.getWidth(), vh = iv.getHeight();
        // 边界修正：图小于屏就居中，否则不留空白
        float dx = 0, dy = 0;
        // When the image fits the view, it is centred. For example, a 540-wide image in a 1080
        // view at left 100 gives dx = 270 - 100 = 170.
        if (r.width() <= vw) dx = (vw - r.width()) / 2f - r.left;
        else { if (r.left > 0) dx = -r.left; if (r.right < vw) dx = vw - r.right; }
        if (r.height() <= vh) dy = (vh - r.height()) / 2f - r.top;
        else { if (r.top > 0) dy = -r.top; if (r.bottom < vh) dy = vh - r.bottom; }
        if (dx != 0 || dy != 0) user.postTranslate(dx, dy);
        // Rebuilt because user may have just changed.
        combo.set(base); combo.postConcat(user);
        iv.setImageMatrix(combo);
    }

    private void saveToPictures() {
        // Saving needs the exported file, which exists only after the loader has got past the
        // export step.
        if (cache == null || !cache.exists()) { Toast.makeText(this, "图片还没加载好", Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            try {
                ContentValues v = new ContentValues();
                // Uses only the first 12 characters of att in the display name; ext() also chooses
                // the MIME type below.
                String nm = "SSC_" + (att.length() > 12 ? att.substring(0, 12) : att) + ext();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, nm);
                v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SSC");
                v.put(MediaStore.Images.Media.MIME_TYPE,
                        ext().equalsIgnoreCase(".png") ? "image/png" : "image/jpeg");
                // A null Uri means MediaStore refused to create the entry.
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (u == null) throw new IOException("存储不可用");
                // Both streams are closed even when the copy fails, and a failed copy's entry is removed.
                try (FileInputStream in = new FileInputStream(cache);
                     OutputStream out = getContentResolver().openOutputStream(u)) {
                    byte[] b = new byte[64 * 1024]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                } catch (IOException ce) { getContentResolver().delete(u, null, null); throw ce; }
                ui.post(() -> Toast.makeText(this, "已保存到 照片/SSC", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }, "ssc-img-save").start();
    }

    private String ext() {
        // Reads the cache file's name, which ends in the message note's extension. Only a .png
        // ending, checked case-insensitively, gives .png; everything else gives .jpg.
        String n = cache.getName();
        if (n != null && n.toLowerCase(Locale.ROOT).endsWith(".png")) return ".png";
        return ".jpg";
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Detaches the drawable's callback from the view, ignoring any failure during teardown.
        try { if (iv.getDrawable() != null) iv.getDrawable().setCallback(null); } catch (Exception ignored) {}
        // The exported copy is wiped only when the loader got far enough to assign cache.
        if (cache != null) MediaFiles.wipeAsync(cache);
    }
}
