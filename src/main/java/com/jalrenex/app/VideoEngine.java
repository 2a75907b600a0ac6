/*
 * Video of one call: an H.264 encoder whose input surface the camera feeds (CameraGrab), its
 * output cut into VideoProto chunks and sent through the CallEngine; and a decoder that renders
 * the frames VideoProto.Feed reassembles into the big view's surface, asking the sender for a
 * keyframe when Feed says frames were lost.
 */
package com.jalrenex.app;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.jalrenex.core.Crypto;
import com.jalrenex.core.rtc.VideoProto;

import java.nio.ByteBuffer;

/** 视频编解码：相机 → H.264 → 分片发出；收片 → 重组 → 解码上屏。 */
public final class VideoEngine {
    /**
     * Both encoder and decoder are configured at this size, so each side expects 640x480 frames.
     */
    public static final Size CAP = new Size(640, 480);
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    private final CallEngine eng;
    private final VideoProto.Feed feed = new VideoProto.Feed();
    /**
     * Each drain loop runs only while its field still holds its own codec; stop() or a restart
     * replacing the field makes the old loop exit.
     */
    private volatile MediaCodec enc, dec;
    private volatile Surface encIn;
    /**
     * The latest codec-config buffer (parameter sets), prepended to every keyframe before sending.
     */
    private byte[] csd = new byte[0];
    /**
     * Sequence number per encoded frame, touched only on the encoder drain thread.
     */
    private int frameId;
    /**
     * Presentation time in microseconds for the decoder's input, advanced per queued frame.
     */
    private long decTs;

    VideoEngine(CallEngine eng) { this.eng = eng; }

    public Surface encoderSurface() { return encIn; }

    /** Starts the encoder and returns the surface the camera draws into; null when there is no encoder. */
    public synchronized Surface startEncoder() {
        try {
            // 600 kbit/s at 12 fps with a keyframe every 2 s, about every 24 frames.
            MediaFormat f = MediaFormat.createVideoFormat(AVC, CAP.getWidth(), CAP.getHeight());
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            f.setInteger(MediaFormat.KEY_BIT_RATE, 600_000);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, 12);
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodec c = MediaCodec.createEncoderByType(AVC);
            c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            encIn = c.createInputSurface();
            c.start();
            // Set before the drain thread starts, so its first enc == c check already holds.
            enc = c;
            new Thread(() -> drainEncoder(c), "ssc-venc").start();
            return encIn;
        } catch (Exception e) {
            Log.w("SSC-VID", "编码器起不来: " + e);
            return null;
        }
    }

    private void drainEncoder(MediaCodec c) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (enc == c) {
                // 100 ms timeout; negative results (try again, format or buffer changes) loop back
                // to recheck enc.
                int i = c.dequeueOutputBuffer(info, 100_000);
                if (i < 0) continue;
                ByteBuffer b = c.getOutputBuffer(i);
                byte[] d = new byte[info.size];
                // Bytes are copied out before release because the codec reuses the buffer.
                b.position(info.offset);
                b.get(d);
                c.releaseOutputBuffer(i, false);
                // Config data is never sent on its own; it only rides in front of keyframes.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) { csd = d; continue; }
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                // a keyframe carries the stream's parameter sets, so a decoder can start on it
                for (byte[] chunk : VideoProto.pack(frameId++, key ? Crypto.cat(csd, d) : d, key, VideoProto.CHUNK)) eng.sendVideo(chunk);
            }
        } catch (Exception e) { Log.w("SSC-VID", "编码停了: " + e); }
    }

    /** Decodes the peer's frames into this surface. */
    public synchronized void startDecoder(Surface s) {
        try {
            MediaCodec c = MediaCodec.createDecoderByType(AVC);
            // No parameter sets are given here; the decoder learns them from the first keyframe,
            // which carries csd.
            c.configure(MediaFormat.createVideoFormat(AVC, CAP.getWidth(), CAP.getHeight()), s, null, 0);
            c.start();
            dec = c;
            // Clears partial frames so fragments from an earlier session are not combined with new
            // ones.
            feed.reset();
            new Thread(() -> drainDecoder(c), "ssc-vdec").start();
            // A fresh decoder cannot start mid-stream, so a keyframe is asked for right away.
            eng.sendVideo(VideoProto.keyRequest());
        } catch (Exception e) { Log.w("SSC-VID", "解码器起不来: " + e); }
    }

    private void drainDecoder(MediaCodec c) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (dec == c) {
                int i = c.dequeueOutputBuffer(info, 100_000);
                // true renders the decoded frame to the surface given in startDecoder.
                if (i >= 0) c.releaseOutputBuffer(i, true);
            }
        } catch (Exception e) { Log.w("SSC-VID", "解码停了: " + e); }
    }

    /** One video datagram from the peer. */
    void onData(byte[] v) {
        // Empty datagrams are dropped; the first byte selects the kind.
        if (v.length == 0) return;
        switch (v[0]) {
            case VideoProto.KIND_DATA: {
                byte[] frame = feed.onData(v);
                MediaCodec c = dec;
                if (frame != null && c != null) {
                    // Waits at most 10 ms for an input buffer; if none frees up, this frame is
                    // dropped.
                    int i = c.dequeueInputBuffer(10_000);
                    if (i >= 0) {
                        ByteBuffer b = c.getInputBuffer(i);
                        b.clear();
                        b.put(frame);
                        // 83_333 µs is one frame at 12 fps: frames get 83_333, 166_666, 249_999,
                        // and so on.
                        c.queueInputBuffer(i, 0, frame.length, decTs += 83_333, 0);
                    }
                }
                // Checked after every data datagram, even when no frame completed.
                if (feed.takeKeyframeRequest()) eng.sendVideo(VideoProto.keyRequest());
                break;
            }
            case VideoProto.KIND_KEYREQ: {
                MediaCodec c = enc;
                if (c == null) break;
                Bundle p = new Bundle();
                // The encoder emits a keyframe soon after, which drainEncoder sends with csd in
                // front.
                p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                c.setParameters(p);
                break;
            }
            case VideoProto.KIND_CAM_OFF: eng.camPeer(false); break;
            case VideoProto.KIND_CAM_ON: eng.camPeer(true); break;
            // Unknown kinds are ignored.
            default:
        }
    }

    synchronized void stop() {
        // Fields are cleared first so the drain loops see a different codec and stop.
        MediaCodec e = enc, d = dec;
        enc = null; dec = null;
        // Each codec gets its own try, so a failure stopping one still releases the other.
        for (MediaCodec c : new MediaCodec[]{e, d}) if (c != null) try { c.stop(); c.release(); } catch (Exception ignored) {}
        // The input surface is released after the encoder that fed from it.
        if (encIn != null) encIn.release();
        encIn = null;
    }
}
