/*
 * The one call engine of the app. A CallFlow drives the call states and timeouts (ticked once a
 * second); its signals go out through SSCNet.sendCallSignal as JSON such as
 * {"ev":"INVITE","cid":"…","v":"1","k":"…"}, where k is the call's AES key (the signal itself rides
 * the encrypted link). Once connecting, audio is recorded at 8 kHz mono in 20 ms frames, sealed with
 * RtcFrame and sent as call datagrams ([1][frame] for audio, [2][frame] for video) through SSCNet;
 * the peer's frames go through a replay window into a JitterBuffer and out to an AudioTrack.
 */
package com.jalrenex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.jalrenex.core.Crypto;
import com.jalrenex.core.FriendBook;
import com.jalrenex.core.SSCNet;
import com.jalrenex.core.rtc.CallFlow;
import com.jalrenex.core.rtc.JitterBuffer;
import com.jalrenex.core.rtc.RtcFrame;
import com.jalrenex.core.rtc.VideoProto;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 通话引擎：信令、状态、音频收发、视频引擎。 */
public final class CallEngine implements CallFlow.Sink {
    /**
     * FRAME is the byte length of JitterBuffer.SILENCE, so each captured frame has the same length
     * as the silence frame that replaces it while muted, and the record and play buffers are sized
     * in these units.
     */
    private static final int RATE = 8000, FRAME = JitterBuffer.SILENCE.length;
    /**
     * Holds the single engine. It is volatile so the static helpers, which read it without the
     * class lock, see the instance once get() has published it.
     */
    private static volatile CallEngine one;

    /**
     * Unlike get(), it never creates the engine, so it cannot start the tick thread as a side
     * effect; it returns null until some caller has gone through get().
     */
    public static CallEngine inst() { return one; }

    /**
     * The class lock makes creation happen once. Two engines would each replace net.onMedia and
     * each run their own tick thread.
     */
    public static synchronized CallEngine get() {
        if (one == null) one = new CallEngine(SscApp.I.net);
        return one;
    }

    /**
     * Goes through get(), so a signal that arrives before any screen has touched calls still
     * reaches a CallFlow.
     */
    public static void onSignal(String fid, String json) { get().signal(fid, json); }

    public static boolean callLive() {
        // The field is read once into c, so the null check and the state checks all look at the
        // same engine.
        CallEngine c = one;
        // True only while media should flow (CONNECTING or ACTIVE), not while ringing or dialling.
        return c != null && (c.flow.state == CallFlow.State.CONNECTING || c.flow.state == CallFlow.State.ACTIVE);
    }

    /** Stops the ringing and removes the incoming-call notification. */
    public static void cancelRinger() {
        AppUi.stopCallRing();
        // Any failure to get the service or cancel the notification is swallowed, so stopping the
        // ring always completes.
        try { ((NotificationManager) SscApp.ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(21440); } catch (Exception ignored) {}
    }

    /**
     * Returns null for a missing key and for JSON that will not parse, so callers handle both the
     * same way. For example, a cid of null makes Long.parseLong throw in signal(), and the signal
     * is dropped.
     */
    public static String jsonGet(String json, String key) {
        try { JSONObject o = new JSONObject(json); return o.has(key) ? o.getString(key) : null; }
        catch (Exception e) { return null; }
    }

    /** The notification's reject: ends the local incoming call with that peer. */
    public static void rejectFromNotification(String peer, String sig) {
        CallEngine c = one;
        if (c == null) return;
        // Acts only if the engine is still ringing for that same peer, so tapping a notification
        // left over from an earlier or different call does nothing.
        synchronized (c) { if (c.flow.state == CallFlow.State.INCOMING && peer.equals(c.flow.peer)) c.flow.reject(now()); }
    }

    private final SSCNet net;
    /**
     * Owns the call state. dial, signal, tick and the answer and reject paths change it while
     * holding this engine's monitor.
     */
    private final CallFlow flow;
    private final ExecutorService out = Executors.newSingleThreadExecutor();
    private final SecureRandom rnd = new SecureRandom();
    /**
     * media is the run flag for both audio threads and the gate in onMedia and sendVideo. Capture
     * reads muted on every frame, and video records the kind of the current call.
     */
    private volatile boolean video, muted, media;
    /**
     * The per-call AES key. The caller creates it in dial(); the callee takes it from the INVITE's
     * k field. It seals outgoing frames and builds the inbound boxes.
     */
    private volatile SecretKey key;
    /**
     * Sender of the most recent well-formed signal. sendMsg uses it when the flow answers a call
     * id other than its own.
     */
    private volatile String lastFrom;
    /**
     * Audio and video have separate inbound boxes, so their sequence numbers are checked
     * independently.
     */
    private volatile RtcFrame.Box audioIn, videoIn;
    private volatile JitterBuffer jb;
    /**
     * anchor is the local time in ms matching the peer's timestamp 0, and -1 means no audio frame
     * yet. heardMs is when the last frame was accepted. activeSince starts the call timer.
     */
    private volatile long anchor = -1, heardMs, activeSince;
    private volatile VideoEngine vid;
    /**
     * Counter for outgoing video sequence numbers. startMedia resets it for each call, and
     * sendVideo takes values from it under the monitor.
     */
    private int videoSeq;
    /**
     * A dial held back while the microphone permission is asked; onPermResult replays it. A second
     * held dial overwrites the first.
     */
    private String pendingPeer;
    private boolean pendingVideo;
    /** The peer turned its camera off (false) or on (true). */
    public volatile Consumer<Boolean> camPeerCb;

    private CallEngine(SSCNet net) {
        this.net = net;
        this.flow = new CallFlow(SscApp.I.id.id(), this);
        // Routes every incoming media datagram to this engine.
        net.onMedia = this::onMedia;
        // Calls tick() about once a second for the life of the process. The thread is a daemon, so
        // it never keeps the process alive.
        Thread t = new Thread(() -> {
            for (;;) { try { Thread.sleep(1000); } catch (InterruptedException e) { return; } tick(); }
        }, "ssc-call-tick");
        t.setDaemon(true);
        t.start();
    }

    private static long now() { return System.currentTimeMillis(); }

    // ---- what the screens call ----

    /** Calls a friend; asks for the microphone first when it is missing. */
    public synchronized void dial(String fid, boolean withVideo) {
        // Without the microphone the dial is held back and permission is requested with act 1,
        // which onPermResult matches to replay this dial.
        if (!micGranted()) { pendingPeer = fid; pendingVideo = withVideo; CallPerm.ask(1); return; }
        // A new key and the call kind are set only when no call is in progress, so dialling during
        // a call does not replace the live call's key.
        if (flow.idle()) { video = withVideo; key = new SecretKeySpec(Crypto.rnd(16), "AES"); }
        // The mask clears the sign bit, so call ids are never negative. For example, -5 becomes
        // 9223372036854775803.
        flow.dial(fid, rnd.nextLong() & Long.MAX_VALUE, now());
    }

    public void answerFromFloat() {
        // Asks with act 2; onPermResult then answers on grant or rejects on refusal, because the
        // call cannot be answered without the microphone.
        if (!micGranted()) { CallPerm.ask(2); return; }
        answerFromNotification();
    }

    /**
     * Stops the ring first, then hands the accept to the flow with the current time.
     */
    public synchronized void answerFromNotification() { cancelRinger(); flow.accept(now()); }

    /** act 1: the dial that asked; act 2: answer. */
    public synchronized void onPermResult(boolean ok, int act) {
        // pendingPeer is cleared before the replay, so the replayed dial, which checks the
        // microphone again, cannot pick up the same entry twice.
        if (act == 2) { if (ok) answerFromNotification(); else flow.reject(now()); }
        else if (act == 1 && ok && pendingPeer != null) { String p = pendingPeer; pendingPeer = null; dial(p, pendingVideo); }
    }

    public synchronized void hangupFromFloat() {
        // A ringing call is rejected, so the caller sees a reject rather than a hangup; any other
        // state is hung up.
        if (flow.state == CallFlow.State.INCOMING) flow.reject(now()); else flow.hangup(now());
    }

    /**
     * Not synchronized. Capture reads the volatile flag per frame, so the change applies from the
     * next 20 ms frame.
     */
    public void toggleMuteFromFloat() { muted = !muted; }
    public boolean isMutedNow() { return muted; }
    public boolean isIncomingNow() { return flow.state == CallFlow.State.INCOMING; }
    public boolean isCallOver() { return flow.idle(); }
    public boolean isVideoNow() { return video && !flow.idle(); }
    public VideoEngine videoNow() { return vid; }

    public boolean micGranted() {
        return SscApp.ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public String floatStatusText() {
        String name = name(flow.peer);
        switch (flow.state) {
            case OUT_GOING: return "正在呼叫 " + name + "…";
            case INCOMING: return name + (video ? " 视频来电" : " 语音来电");
            case CONNECTING: return "正在接通 " + name + "…";
            // Elapsed seconds are split into minutes and zero-padded seconds. For example, 125 s
            // gives "2:05".
            case ACTIVE: { long s = (now() - activeSince) / 1000; return name + " 通话中 " + T.f("%d:%02d", s / 60, s % 60); }
            default: return "通话已结束（" + why(flow.why) + "）";
        }
    }

    private static String why(CallFlow.Why w) {
        switch (w) {
            case HANGUP: return "已挂断";
            case REJECTED: return "对方拒接";
            case BUSY: return "对方忙";
            case NO_ANSWER: return "无人接听";
            case MISSED: return "未接来电";
            case LOST: return "连接中断";
            case CANCEL: return "对方已取消";
            default: return "结束";
        }
    }

    public void sendCamCtrl(boolean on) { sendVideo(VideoProto.camCtrl(on)); }

    /**
     * Rotation goes as a ROT signal on the link with the current call id and a rot field, not as a
     * video datagram.
     */
    public void sendVideoRot(int deg) { signalOut(flow.peer, "ROT", String.valueOf(flow.callId), ",\"rot\":\"" + deg + "\""); }

    // ---- what the network side calls ----

    /** The directory says this peer can't be reached: a call to it ends. */
    public synchronized void serverDied(String otherId, String code) {
        // Ignores reports about anyone but the current peer. linkLost may end the call by itself,
        // and hangup runs only if it did not.
        if (flow.idle() || !otherId.equals(flow.peer)) return;
        flow.linkLost(now());
        if (!flow.idle()) flow.hangup(now());
    }

    /** The link's send queue is stuck: drop the call frames still queued on it. */
    public void uplinkJam(String id) { if (id.equals(flow.peer)) net.purgeCallFrames(id); }

    /** The network changed: find the peer's UDP address again. */
    public void netFlap() { if (media) net.mediaPrepare(flow.peer); }

    private synchronized void signal(String fid, String json) {
        String ev = jsonGet(json, "ev"), cid = jsonGet(json, "cid");
        long c;
        // A signal whose cid is missing or not a number is dropped before the flow sees it and
        // before lastFrom changes.
        try { c = Long.parseLong(cid); } catch (Exception e) { return; }
        // Set before onMsg, so a reply the flow sends during onMsg about another call (such as
        // BUSY) goes back to this sender.
        lastFrom = fid;
        flow.onMsg(ev, c, fid, now());
        // the invite the flow took brings the call's kind and key
        if ("INVITE".equals(ev) && flow.state == CallFlow.State.INCOMING && flow.callId == c && fid.equals(flow.peer)) {
            // Runs only when this invite put the flow into INCOMING for this very call and peer,
            // so an invite the flow turned away cannot overwrite the live call's key.
            video = "1".equals(jsonGet(json, "v"));
            String k = jsonGet(json, "k");
            if (k != null) key = new SecretKeySpec(Crypto.unb64(k), "AES");
        }
    }

    private synchronized void tick() {
        long now = now();
        flow.tick(now);
        // Besides the flow's own timeouts, an ACTIVE call with no accepted frame for longer than
        // LINK_TIMEOUT_MS is reported lost; onMedia refreshes heardMs.
        if (flow.state == CallFlow.State.ACTIVE && now - heardMs > CallFlow.LINK_TIMEOUT_MS) flow.linkLost(now);
    }

    // ---- CallFlow.Sink ----

    @Override public void sendMsg(String type, String callId) {
        // a BUSY for another call than ours answers whoever sent that invite
        String to = callId.equals(String.valueOf(flow.callId)) ? flow.peer : lastFrom;
        // Only INVITE carries the call kind (v as "1" or "0") and the base64 key; every other
        // message carries just ev and cid.
        String extra = "INVITE".equals(type) ? ",\"v\":\"" + (video ? 1 : 0) + "\",\"k\":\"" + Crypto.b64(key.getEncoded()) + "\"" : "";
        signalOut(to, type, callId, extra);
    }

    private void signalOut(String to, String type, String callId, String extra) {
        // The JSON is built by concatenation, with type and callId inserted as they are.
        String json = "{\"ev\":\"" + type + "\",\"cid\":\"" + callId + "\"" + extra + "}";
        // The single-thread executor keeps signals in order and keeps the network send off the
        // caller, which often holds the engine monitor.
        out.execute(() -> net.sendCallSignal(to, json));
    }

    @Override public void onCallEvent(CallFlow.State st, String peer, CallFlow.Why why) {
        if (why == CallFlow.Why.DUP) return;
        Context ctx = SscApp.ctx;
        Log.i("SSC-CALL", "通话状态 " + st + " " + why);
        switch (st) {
            case OUT_GOING: CallFloat.show(ctx); AppUi.showOngoingCall(ctx, name(peer)); break;
            case INCOMING: CallFloat.show(ctx); break;
            case CONNECTING:
                cancelRinger();
                AppUi.showOngoingCall(ctx, name(peer));
                // startMedia returns early if media already runs, so a repeated CONNECTING does
                // not start a second pair of threads.
                startMedia(peer);
                // The video screen opens only for video calls, after media has started.
                if (video) ctx.startActivity(CallVideoActivity.intent(ctx));
                break;
            case ACTIVE: activeSince = now(); break;
            case ENDED:
                // Clearing media ends the capture and playout loops within about one frame, and
                // resetting muted makes the next call start unmuted.
                media = false; muted = false;
                // vid is nulled before stop(), so onMedia and videoNow() stop handing out the
                // engine being shut down.
                VideoEngine v = vid; vid = null;
                if (v != null) v.stop();
                cancelRinger();
                AppUi.cancelOngoingCall(ctx);
                break;
            default:
        }
    }

    private static String name(String fid) {
        // Returns "" for a null id or an id not in the friend book.
        FriendBook.Friend f = fid == null ? null : SscApp.I.book.get(fid);
        return f == null ? "" : f.name;
    }

    // ---- media ----

    private void startMedia(String peer) {
        if (media) return;
        // All per-call state is reset before media turns true, so onMedia and the new threads
        // never see the previous call's boxes, buffer or anchor.
        audioIn = new RtcFrame.Box(key); videoIn = new RtcFrame.Box(key);
        jb = new JitterBuffer(); anchor = -1; heardMs = now(); videoSeq = 0;
        media = true;
        // Asks the network layer for the peer's UDP path before any frame is sent.
        net.mediaPrepare(peer);
        if (video) vid = new VideoEngine(this);
        new Thread(() -> capture(peer), "ssc-call-mic").start();
        new Thread(this::playout, "ssc-call-play").start();
    }

    /** 20 ms frames from the microphone (silence while muted), paced by the clock. */
    private void capture(String peer) {
        // The recorder buffer is the platform minimum or ten frames, whichever is larger.
        AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 10));
        try {
            r.startRecording();
            byte[] pcm = new byte[FRAME];
            long t0 = now();
            // Each pass reads until a full frame is gathered or media goes false. A negative read
            // (an error code) ends capture through the finally block.
            for (int seq = 0; media; seq++) {
                for (int got = 0; got < FRAME && media; ) { int n = r.read(pcm, got, FRAME - got); if (n < 0) return; got += n; }
                // A copy is sent because pcm is reused by the next read.
                byte[] f = muted ? JitterBuffer.SILENCE : pcm.clone();
                // The timestamp is in microseconds: seq × FRAME_MS × 1000. With 20 ms frames, seq
                // 50 gives 1,000,000.
                net.sendMedia(peer, Crypto.cat(new byte[]{1}, RtcFrame.seal(key, seq, seq * (long) JitterBuffer.FRAME_MS * 1000, f)));
                // Pacing is measured from t0, not from the previous frame, so delays do not add
                // up. Frame seq is due at t0 + (seq+1)·FRAME_MS, and a late frame makes wait ≤ 0
                // so the next one goes without sleeping.
                long wait = t0 + (seq + 1L) * JitterBuffer.FRAME_MS - now();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (Exception e) {
            // The finally block below always stops and releases the recorder, including after a
            // read error.
            Log.w("SSC-CALL", "录音停了: " + e);
        } finally { try { r.stop(); } catch (Exception ignored) {} r.release(); }
    }

    /** Plays the peer's frames as they fall due; the jitter buffer turns gaps into silence. */
    private void playout() {
        // The playback buffer is the platform minimum or ten frames, like the recorder.
        AudioTrack t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 10))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        try {
            t.play();
            while (media) {
                Thread.sleep(JitterBuffer.FRAME_MS);
                // Nothing plays until the first audio frame has set anchor.
                if (anchor < 0) continue;
                // Drains every frame the buffer calls due at this moment relative to anchor. Per
                // its comment, gaps come out as silence, so the track keeps being fed.
                for (JitterBuffer.Out o; (o = jb.poll(now(), anchor)) != null; ) t.write(o.payload, 0, o.payload.length);
            }
        } catch (Exception e) {
            Log.w("SSC-CALL", "放音停了: " + e);
        } finally { try { t.stop(); } catch (Exception ignored) {} t.release(); }
    }

    private void onMedia(String fid, byte[] dg) {
        // Drops datagrams when media is off, when they are shorter than 2 bytes (type byte plus at
        // least one byte of frame), or when they come from anyone but the current peer.
        if (!media || dg.length < 2 || !fid.equals(flow.peer)) return;
        // Type byte 1 goes to the audio box and any other value to the video box. onUdp returns
        // null for frames it refuses, and those are dropped.
        RtcFrame.Frame f = (dg[0] == 1 ? audioIn : videoIn).onUdp(Arrays.copyOfRange(dg, 1, dg.length));
        if (f == null) return;
        long now = now();
        heardMs = now;
        // The first accepted frame while CONNECTING tells the flow the path works. This runs on
        // the network thread, so it takes the monitor only for that call.
        if (flow.state == CallFlow.State.CONNECTING) synchronized (this) { flow.holeOk(now); }
        if (dg[0] == 1) {
            // anchor is arrival time minus the sender's timestamp in ms. A frame stamped 1,000,000
            // µs arriving at 50,000 ms gives anchor 49,000.
            if (anchor < 0) anchor = now - f.ts / 1000;
            jb.put(f.ts, f.payload, now);
        } else {
            VideoEngine v = vid;
            if (v != null) v.onData(f.payload);
        }
    }

    /** A sealed video datagram (a VideoProto chunk, key request or camera switch) to the peer. */
    void sendVideo(byte[] payload) {
        // Nothing goes out once media is off. The sequence number is taken under the monitor
        // because several threads may send video.
        if (!media) return;
        int seq;
        synchronized (this) { seq = videoSeq++; }
        // Video frames carry timestamp 0 and type byte 2.
        net.sendMedia(flow.peer, Crypto.cat(new byte[]{2}, RtcFrame.seal(key, seq, 0, payload)));
    }

    void camPeer(boolean on) {
        // The callback is read once, so it cannot change between the null check and the call.
        Consumer<Boolean> cb = camPeerCb;
        if (cb != null) cb.accept(on);
    }
}
