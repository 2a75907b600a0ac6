/*
 * Robolectric tests of voice and video calls between the booted app and OtherPhone, which runs a
 * CallFlow over an SSCNetTest peer. The peer signals in small JSON messages and sends media as
 * datagrams sealed with RtcFrame under its own AES key. Before each test the static CallEngine is
 * cleared, the shadow microphone fills every read with 0x5A, and everything the shadow speaker
 * plays is collected in played. Calls are answered or rejected through notification buttons found
 * by title, and the results are checked on both sides through media bytes, CallFlow states and
 * CallEngine queries.
 */
package com.jalrenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import com.jalrenex.core.Crypto;
import com.jalrenex.core.SSCNetTest;
import com.jalrenex.core.rtc.CallFlow;
import com.jalrenex.core.rtc.RtcFrame;
import com.jalrenex.core.rtc.VideoProto;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /** The other phone's side of a call: the first commit's CallFlow over a test peer, with its own media. */
    static final class OtherPhone implements CallFlow.Sink {
        final SSCNetTest.Peer p; final String app; final CallFlow flow;
        /**
         * A fresh 16-byte AES key per peer; the INVITE carries it, so the app seals and opens both
         * directions with it.
         */
        final SecretKey key = new SecretKeySpec(Crypto.rnd(16), "AES");
        /**
         * Each entry is "STATE WHY", for example "ENDED HANGUP", added by onCallEvent.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Both lists are filled on the network thread and read by the test thread, hence
         * copy-on-write lists.
         */
        final List<byte[]> heard = new CopyOnWriteArrayList<>(), seen = new CopyOnWriteArrayList<>();
        /**
         * Audio and video get separate Boxes because each stream is reassembled and ordered on its
         * own.
         */
        volatile RtcFrame.Box in = new RtcFrame.Box(key), vin = new RtcFrame.Box(key);
        boolean video;
        int vseq;
        OtherPhone(SSCNetTest.Peer p, String app) {
            this.p = p; this.app = app; flow = new CallFlow(p.id.id(), this);
            // Call signals from the app are parsed for "ev" and "cid" and passed to the flow under
            // its lock, which dial also takes, so the flow never sees two calls at once.
            p.onCall = (fid, json) -> { synchronized (flow) { flow.onMsg(CallEngine.jsonGet(json, "ev"), Long.parseLong(CallEngine.jsonGet(json, "cid")), fid, System.currentTimeMillis()); } };
            p.net.onMedia = (fid, dg) -> {
                // The first byte picks the stream (1 for audio, anything else for video), and the
                // rest goes to that Box. Only a completed frame, when onUdp returns non-null, is
                // recorded.
                RtcFrame.Frame f = (dg[0] == 1 ? in : vin).onUdp(Arrays.copyOfRange(dg, 1, dg.length));
                if (f != null) (dg[0] == 1 ? heard : seen).add(f.payload);
            };
        }
        void dial() { synchronized (flow) { flow.dial(app, 42, System.currentTimeMillis()); } }
        /**
         * Audio datagrams carry the prefix 1 and timestamp seq × 20000, so seq 3 is stamped 60000.
         */
        void talk(byte[] pcm, int seq) { p.net.sendMedia(app, Crypto.cat(new byte[]{1}, RtcFrame.seal(key, seq, seq * 20000L, pcm))); }
        /**
         * Video datagrams carry the prefix 2, a sequence number that rises with every chunk sent,
         * and timestamp 0.
         */
        void show(byte[] payload) { p.net.sendMedia(app, Crypto.cat(new byte[]{2}, RtcFrame.seal(key, vseq++, 0, payload))); }
        public void sendMsg(String type, String cid) {
            // Builds the JSON by hand. Only an INVITE adds "v" ("1" for video, "0" otherwise) and
            // the Base64 key, for example {"ev":"INVITE","cid":"7","v":"0","k":"…"}.
            p.net.sendCallSignal(app, "{\"ev\":\"" + type + "\",\"cid\":\"" + cid + "\"" + ("INVITE".equals(type) ? ",\"v\":\"" + (video ? 1 : 0) + "\",\"k\":\"" + Crypto.b64(key.getEncoded()) + "\"" : "") + "}");
        }
        public void onCallEvent(CallFlow.State st, String peer, CallFlow.Why why) { events.add(st + " " + why); }
        String await(String s) throws InterruptedException {
            // Polls every 100 ms for up to 20 s and drops every non-matching event, so awaiting a
            // later state skips the earlier ones, which are then gone.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) { String e = events.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS); if (s.equals(e)) return e; }
            throw new AssertionError("no " + s);
        }
    }

    final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * VOICE holds i × 7 cut to a byte, so index 40 holds 280 − 256 = 24. Its pattern differs from
     * the microphone's constant 0x5A, so the two directions can be told apart.
     */
    static final byte[] VOICE = new byte[320];
    static { for (int i = 0; i < VOICE.length; i++) VOICE[i] = (byte) (i * 7); }

    /** This phone's microphone says MIC; its speaker records what it plays. */
    @Before public void devices() {
        // Clearing the static instance makes each test's fresh app build its own engine rather
        // than reuse the last test's.
        org.robolectric.util.ReflectionHelpers.setStaticField(CallEngine.class, "one", null);   // one engine per app process
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every read is answered in full with 0x5A bytes, which is what the peer must hear.
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) { Arrays.fill(b, off, off + len, (byte) 0x5A); return len; }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    }

    static Notification.Action action(Phone p, String title) {
        // Scans every posted notification's buttons by title and returns null when none matches,
        // so tests poll it until the ring notification appears.
        for (Notification n : p.notifications()) if (n.actions != null) for (Notification.Action a : n.actions) if (title.equals(a.title.toString())) return a;
        return null;
    }

    @Test public void incomingCallRingsIsAnsweredCarriesAudioBothWaysAndHangsUp() throws Exception {
        Phone p = new Phone().boot();
        shadowOf(p.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OtherPhone b = new OtherPhone(ChatTest.friendOf(p), p.app.id.id());
        b.dial();
        assertTrue(p.until(() -> action(p, "接听") != null, 10000));
        assertTrue(CallEngine.inst().isIncomingNow());
        action(p, "接听").actionIntent.send();
        // The answer only takes effect once the microphone permission granted above is seen, so
        // the call goes live without a prompt.
        assertTrue(p.until(CallEngine::callLive, 10000));     // CallPerm answered: the microphone is granted
        b.await("CONNECTING NONE");
        for (int i = 0; i < 10; i++) b.talk(VOICE, i);
        // Played buffers can be longer than one frame, so only their first 320 bytes are compared
        // with VOICE.
        assertTrue(p.until(() -> played.stream().anyMatch(d -> Arrays.equals(Arrays.copyOf(d, 320), VOICE)), 10000));
        assertTrue(p.until(() -> !b.heard.isEmpty(), 10000));
        // Any byte of the app's microphone frame must be 0x5A; index 100 is just one sample point.
        assertEquals(0x5A, b.heard.get(0)[100]);
        assertTrue(CallEngine.callLive());
        // Muting right before the hangup checks that the mute state is reset when the call ends.
        CallEngine.inst().toggleMuteFromFloat();
        CallEngine.inst().hangupFromFloat();
        b.await("ENDED HANGUP");
        assertTrue(CallEngine.inst().isCallOver());
        assertFalse("the next call starts with the microphone on", CallEngine.inst().isMutedNow());
    }

    @Test public void rejectFromTheNotificationEndsTheCallerWithRejected() throws Exception {
        Phone p = new Phone().boot();
        OtherPhone b = new OtherPhone(ChatTest.friendOf(p), p.app.id.id());
        b.dial();
        assertTrue(p.until(() -> action(p, "拒接") != null, 10000));
        long t0 = System.currentTimeMillis();
        action(p, "拒接").actionIntent.send();
        p.idle(300);
        b.await("ENDED REJECTED");
        // Ending well under half of RING_TIMEOUT_MS shows the reject was sent as a message, not
        // left to the ring timeout.
        assertTrue("rejected at once, not when the ringing timed out", System.currentTimeMillis() - t0 < CallFlow.RING_TIMEOUT_MS / 2);
        assertTrue(CallEngine.inst().isCallOver());
    }

    @Test public void aCallerMeetsBusyWhileTheAppIsInAnotherCall() throws Exception {
        Phone p = new Phone().boot();
        shadowOf(p.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OtherPhone b = new OtherPhone(ChatTest.friendOf(p), p.app.id.id());
        // friendOf pairs a second peer, also shown as 小王, so two friends can call at once.
        OtherPhone c = new OtherPhone(ChatTest.friendOf(p), p.app.id.id());
        String bid = b.p.id.id();
        p.start(ChatActivity.intentFor(p.app, bid));
        // Tapping the phone icon in b's chat makes the app the caller.
        p.tap("📞");                                     // the app calls b
        b.await("INCOMING NONE");
        c.dial();                                        // c calls the app meanwhile
        // c's INVITE arrives while the app's own call is still ringing, and c must be turned away
        // with BUSY.
        c.await("ENDED BUSY");
        assertTrue(CallEngine.inst().floatStatusText().startsWith("正在呼叫 小王"));   // the app's own call goes on
        CallEngine.inst().hangupFromFloat();             // its ring timeout would reach the next test's app
    }

    @Test public void videoCallOpensTheVideoScreenDecodesThePeerAndSwitchesCameras() throws Exception {
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        // The shadow decoder records each input unit's size and copies it through, so decoded
        // shows whole reassembled frames.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> { decoded.add(in.remaining()); out.put(in); }));
        Phone p = new Phone().boot();
        shadowOf(p.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        OtherPhone b = new OtherPhone(ChatTest.friendOf(p), p.app.id.id());
        // the directory tells the app b's UDP address, so media goes by UDP: a burst over the link goes newest first
        p.app.net.dirUdpQuery = (fid, cb) -> cb.accept("127.0.0.1", String.valueOf(b.p.net.port()));
        // Sets the INVITE's "v" to 1, so the app answers with the video screen.
        b.video = true;
        b.dial();
        assertTrue(p.until(() -> action(p, "接听") != null, 10000));
        action(p, "接听").actionIntent.send();
        assertTrue(p.until(() -> p.top() instanceof CallVideoActivity, 10000));
        // The decoder has no keyframe yet, so the app sends a video control payload whose first
        // byte is KIND_KEYREQ.
        assertTrue("the decoder asks for a keyframe", p.until(() -> b.seen.stream().anyMatch(x -> x[0] == VideoProto.KIND_KEYREQ), 10000));
        byte[] keyframe = new byte[1500];
        // pack splits the 1500-byte keyframe into CHUNK-sized pieces, each sent as its own
        // datagram; the decoder must receive it reassembled as 1500 bytes.
        for (byte[] c : VideoProto.pack(0, keyframe, true, VideoProto.CHUNK)) b.show(c);
        assertTrue(p.until(() -> decoded.contains(1500), 10000));
        CallVideoActivity page = p.top(CallVideoActivity.class);
        p.stack.get(p.stack.size() - 1).pause().resume();          // the page comes back: its camera opens again
        // After the resume the page's camera field must be set again.
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(page, "cam"));
        android.view.TextureView self = org.robolectric.util.ReflectionHelpers.getField(page, "local");
        self.performClick(); self.performClick(); p.idle(100);   // the self view turned to 180°
        float[] pt = {0, 0};
        // Under a 180° turn the view's origin maps to the opposite corner, so its x must equal the
        // width. Checking width > 0 first stops a zero-sized view from passing.
        self.getTransform(null).mapPoints(pt);
        assertTrue(self.getWidth() > 0);
        assertEquals(self.getWidth(), pt[0], 0.5f);
        p.tap("关摄像头");
        // Turning the camera off sends the peer a KIND_CAM_OFF control payload.
        assertTrue(p.until(() -> b.seen.stream().anyMatch(x -> x[0] == VideoProto.KIND_CAM_OFF), 10000));
        // The peer's own camera-off control must make the app show that the other side turned its
        // camera off.
        b.show(VideoProto.camCtrl(false));
        assertTrue(p.until(() -> p.shows("对方关了摄像头"), 10000));
        p.tap("挂断");
        b.await("ENDED HANGUP");
    }
}
