/*
 * Produces thumbnails no larger than 512 px from encrypted attachments, and formats byte counts.
 * Image thumbnails are decoded straight from the decrypted bytes returned by
 * SSCNet.attachmentPlain. Video thumbnails need a temporary plaintext file written by
 * exportAttachment, which is handed to wipeAsync once the first frame is taken. wipeAsync
 * overwrites a file three times with SecureRandom bytes on a background thread, then deletes it.
 */
package com.jalrenex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.jalrenex.core.SSCNet;
import com.jalrenex.core.Store;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

final class MediaFiles {
    private MediaFiles() {}

    // 解密某附件生成一张缩略图。明文仅在 byte[] 中短暂存活，解码后即 fill-0，
    // 不落盘、不缓存；降采样到 512 以内以控内存防 OOM。
    static Bitmap loadThumb(SSCNet net, String attFid, Store.Msg m) {
        byte[] plain = null;
        try {
            plain = net.attachmentPlain(attFid, m);
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // First pass only reads the dimensions into bo, without allocating pixels.
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(plain, 0, plain.length, bo);
            // Doubles the sample size until both sides fit within 512. A 3000x2000 image stops at
            // s=8, giving about 375x250; doubling keeps s a power of two, which is what
            // BitmapFactory honours.
            int target = 512, s = 1;
            while (bo.outWidth / s > target || bo.outHeight / s > target) s *= 2;
            BitmapFactory.Options bo2 = new BitmapFactory.Options();
            bo2.inSampleSize = s;
            return BitmapFactory.decodeByteArray(plain, 0, plain.length, bo2);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the plaintext buffer is zeroed even when
            // decoding throws.
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    // 解密某视频附件并取首帧当缩略图。视频须以路径交给 MediaMetadataRetriever，
    // 故以 cacheDir/vt_<att> 暂存明文，用完即异步随机覆写 ×3 并删除。
    static Bitmap loadVidThumb(Context ctx, SSCNet net, String attFid, Store.Msg m) {
        // The name is keyed by m.att, so a later run for the same message finds the leftover file
        // and wipes it.
        File f = new File(ctx.getCacheDir(), "vt_" + m.att);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            wipeIfStale(f);            // 上次残留守护（异常退出）
            net.exportAttachment(attFid, m, f);
            mmr.setDataSource(f.getAbsolutePath());
            Bitmap frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            int target = 512, s = 1;
            while (frame.getWidth() / s > target || frame.getHeight() / s > target) s *= 2;
            Bitmap t = s > 1 ? Bitmap.createScaledBitmap(frame, Math.max(1, frame.getWidth() / s),
                    Math.max(1, frame.getHeight() / s), true) : frame;
            // Frees the full-size frame only when a scaled copy replaced it; with s=1 the frame
            // itself is returned.
            if (t != frame) frame.recycle();
            return t;
        } catch (Exception e) {
            return null;
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
            wipeAsync(f);
        }
    }

    // 防主线程阻塞的 3-pass 覆写+删。
    // The leftover is moved aside first, so its wipe does not meet a new export under the same name.
    static void wipeIfStale(File f) {
        if (f != null && f.exists()) { File old = new File(f.getPath() + ".stale"); wipeAsync(f.renameTo(old) ? old : f); }
    }

    static void wipeAsync(File f) {
        if (f == null || !f.exists()) return;
        new Thread(() -> {
            // Length is read once. With n=10000, each pass writes 4096, 4096 and 1808 bytes at
            // offsets 0, 4096 and 8192, and the file is deleted even when overwriting fails.
            long n = f.length();
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                byte[] z = new byte[4096];
                SecureRandom rnd = new SecureRandom();
                for (int p = 0; p < 3; p++) {
                    for (long o = 0; o < n; o += 4096) { rnd.nextBytes(z); raf.seek(o);
                        raf.write(z, 0, (int) Math.min(4096, n - o)); }
                }
            } catch (Exception ignored) {}
            f.delete();
        }, "ssc-wipe").start();
    }

    static String humanSize(long b) {
        if (b < 1024) return b + " B";
        // Locale.ROOT keeps the decimal point independent of device language; 1536 gives "1.5 KB".
        if (b < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.ROOT, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }
}
