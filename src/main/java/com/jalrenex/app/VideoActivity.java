/*
 * Plays a video attachment from a stored chat message: it finds the message by its att id, exports
 * it to a file in the app cache on a background thread, then plays that file with a VideoView and
 * MediaController. onCreate builds the black full-screen layout, loading label and close button
 * before the export starts. The worker posts back through the ui handler, which sets up playback
 * only if the activity is still open. A lookup or export failure, a playback error or the end of
 * playback all finish the activity, and onDestroy pauses playback and wipes the exported file.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalrenex.core.Store;

import java.io.File;
import java.io.IOException;

/**
 * 加密视频播放器：点视频 -> 解密到 ssc 私有缓存 -> 系统播（横竖屏都行）。
 * 关掉就删临时文件。横竖屏自动，跟随传感器旋转。
 */
public final class VideoActivity extends Activity {
    private VideoView vv;
    private TextView load;
    /**
     * Set on the worker thread once the name is known; if loading fails earlier it stays null and
     * onDestroy skips the wipe.
     */
    private File cache;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String fid, att;

    /** 打开播放器。用法：VideoActivity.open(context, fid, att, note) */
    public static void open(Context c, String fid, String att, String note) {
        Intent it = new Intent(c, VideoActivity.class);
        it.putExtra("fid", fid);
        it.putExtra("att", att);
        it.putExtra("note", note);
        // Starting an activity from a non-Activity context requires the new-task flag.
        if (!(c instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
    }

    @Override protected void onCreate(Bundle b) {
        // 截屏防护
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(b);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fid = getIntent().getStringExtra("fid");
        att = getIntent().getStringExtra("att");
        String note = getIntent().getStringExtra("note");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        vv = new VideoView(this);
        root.addView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        load = new TextView(this);
        load.setText("🎬 正在取出加密附件…");
        load.setTextColor(0xFFFFFFFF); load.setTextSize(14);
        // The label sits centered over the video until playback is prepared.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        root.addView(load, lp);
        // 关闭按钮（右上）
        TextView x = new TextView(this);
        x.setText("✕"); x.setTextColor(0xFFFFFFFF); x.setTextSize(20);
        // The extra top padding keeps the button below the status area.
        x.setPadding(Ui.dp(this, 18), Ui.dp(this, 40), Ui.dp(this, 18), Ui.dp(this, 10));
        x.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        xp.gravity = Gravity.TOP | Gravity.END;
        root.addView(x, xp);
        setContentView(root);

        new Thread(() -> {
            try {
                // Loads this conversation's messages with the key for fid and scans for the first
                // whose att equals the extra. A null att throws here, and the catch reports it.
                Iterable<Store.Msg> msgs = SscApp.I.store.load(fid, SscApp.I.book.storeKey(fid));
                Store.Msg hit = null;
                for (Store.Msg m : msgs) if (att.equals(m.att)) { hit = m; break; }
                if (hit == null) throw new IOException("消息已不存在");
                // The file name combines the att id with an extension derived from note, so each
                // attachment has its own cache file.
                cache = new File(getCacheDir(), "vid_" + att + ChatActivity.extOfPublic(note));
                MediaFiles.wipeIfStale(cache);
                SscApp.I.net.exportAttachment(fid, hit, cache);
                ui.post(() -> {
                    // The user may have closed the player during the export, before or after
                    // onDestroy ran: the exported file is wiped here.
                    if (isFinishing()) { MediaFiles.wipeAsync(cache); return; }
                    MediaController mc = new MediaController(this);
                    mc.setAnchorView(vv); vv.setMediaController(mc);
                    vv.setVideoURI(Uri.fromFile(cache));
                    vv.setOnPreparedListener(mp -> {
                        load.setVisibility(View.GONE);
                        // The scaling mode is set in the prepared callback because that is where
                        // the MediaPlayer is handed over.
                        mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        vv.start(); mc.show();
                    });
                    vv.setOnErrorListener((mp, what, extra) -> {
                        // 系统播放器放不了时给出明确提示并退出
                        Toast.makeText(this, "这个视频格式这台手机放不了，可长按气泡另存后换播放器", Toast.LENGTH_LONG).show();
                        finish();
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own.
                        return true;
                    });
                    vv.setOnCompletionListener(mp -> finish());
                });
            } catch (Exception e) {
                // Some exceptions carry a null message, so the toast falls back to the exception's
                // string form.
                final String m = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                ui.post(() -> { Toast.makeText(this, "取出失败："+m, Toast.LENGTH_SHORT).show(); finish(); });
            }
        }, "ssc-vid").start();
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        // Playback is paused before the file is handed off for wiping.
        try { if (vv != null) vv.pause(); } catch (Exception ignored) {}
        if (cache != null) MediaFiles.wipeAsync(cache);
    }
}
