/*
 * Tests the call pieces with time given as plain millisecond numbers: CallFlow's signalling state
 * machine through the Rec sink, JitterBuffer's playout order, RtcFrame sealing and replay refusal,
 * and VideoProto's chunking and reassembly. Timeouts are checked through the now arguments and
 * tick, without waiting. The CallFlow timeout test reuses one flow across cases by calling reset
 * between them.
 */
package com.jalrenex.core.rtc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RtcTest {
    /** A CallFlow whose signals and events are recorded. */
    static final class Rec implements CallFlow.Sink {
        /**
         * Each signal is recorded as "TYPE callId" and each event as "state why", so tests can
         * compare the last entry with a string.
         */
        final List<String> sent = new ArrayList<>(), events = new ArrayList<>();
        public void sendMsg(String type, String cid) { sent.add(type + " " + cid); }
        public void onCallEvent(CallFlow.State st, String peer, CallFlow.Why why) { events.add(st + " " + why); }
    }

    @Test public void callFlowTimesOutEachWaitingState() {
        Rec r = new Rec(); CallFlow f = new CallFlow("m", r);
        f.dial("p", 1, 0);
        // A tick at exactly DIAL_TIMEOUT_MS after the dial at 0 still leaves the call going out;
        // one ms later it ends with NO_ANSWER and a CANCEL for call 1.
        f.tick(CallFlow.DIAL_TIMEOUT_MS);
        assertEquals(CallFlow.State.OUT_GOING, f.state);
        f.tick(CallFlow.DIAL_TIMEOUT_MS + 1);
        assertEquals(CallFlow.Why.NO_ANSWER, f.why);
        assertEquals("CANCEL 1", r.sent.get(r.sent.size() - 1));

        f.reset();
        f.onMsg("INVITE", 2, "p", 100_000);
        // An incoming call at 100000 that nobody accepts ends as MISSED once RING_TIMEOUT_MS has
        // passed, and REJECT 2 is sent.
        f.tick(100_000 + CallFlow.RING_TIMEOUT_MS + 1);
        assertEquals(CallFlow.Why.MISSED, f.why);
        assertEquals("REJECT 2", r.sent.get(r.sent.size() - 1));

        f.reset();
        f.onMsg("INVITE", 3, "p", 200_000);
        f.accept(200_000);
        // Accepted but never confirmed with holeOk, the call ends as LOST after LINK_TIMEOUT_MS.
        f.tick(200_000 + CallFlow.LINK_TIMEOUT_MS + 1);
        assertEquals(CallFlow.Why.LOST, f.why);
        f.reset();
        f.onMsg("INVITE", 3, "p", 300_000);                 // an ended call does not ring again
        assertEquals(CallFlow.State.IDLE, f.state);
        f.dial("p", 4, 400_000); f.hangup(400_001);
        f.onMsg("INVITE", 5, "z-higher-id", 400_002);        // a new call after an ended one rings
        assertEquals(CallFlow.State.INCOMING, f.state);
    }

    @Test public void glareKeepsTheLowerIdsCallAndAThirdCallerGetsBusy() {
        Rec ra = new Rec(), rb = new Rec();
        CallFlow a = new CallFlow("a", ra), b = new CallFlow("b", rb);
        // Both sides dial each other at time 0 with different call ids, the glare case.
        a.dial("b", 10, 0); b.dial("a", 20, 0);
        a.onMsg("INVITE", 20, "b", 1);                     // b > a: a answers BUSY for b's call and keeps its own
        b.onMsg("INVITE", 10, "a", 1);                     // a < b: b gives up its call and rings
        assertEquals(CallFlow.State.OUT_GOING, a.state);
        // The index is 1 because a's dial already recorded one signal at index 0.
        assertEquals("BUSY 20", ra.sent.get(1));
        assertEquals(CallFlow.State.INCOMING, b.state);
        assertEquals(10, b.callId);
        // After b accepts, a gets ACCEPT for call 10 and then holeOk, and is then expected to be
        // ACTIVE.
        b.accept(2); a.onMsg("ACCEPT", 10, "b", 2); a.holeOk(3);
        assertEquals(CallFlow.State.ACTIVE, a.state);
        // The glare rule does not apply here: the active call stays, and the new caller gets BUSY
        // 30.
        a.onMsg("INVITE", 30, "0-lower-id", 4);              // someone else calls during the call
        assertEquals(CallFlow.State.ACTIVE, a.state);
        assertEquals("BUSY 30", ra.sent.get(ra.sent.size() - 1));
        a.hangup(5);
        b.onMsg("HANGUP", 10, "a", 5);
        assertEquals(CallFlow.Why.HANGUP, b.why);
    }

    @Test public void jitterBufferPlaysInOrderAndGapsBecomeSilence() {
        JitterBuffer j = new JitterBuffer();
        byte[] f0 = {0}, f2 = {2}, f3 = {3};
        // Frames at timestamps 0, 60000 and 40000 arrive in that order, so f3 comes before f2, and
        // timestamp 20000 is missing.
        j.put(0, f0, 0);
        j.put(60_000, f3, 60);
        j.put(40_000, f2, 61);
        // Polling at targetMs() + 200 is taken as late enough for every buffered frame to be due.
        long due = j.targetMs() + 200;
        assertSame(f0, j.poll(due, 0).payload);
        JitterBuffer.Out gap = j.poll(due, 0);
        assertTrue(gap.gap);
        assertSame(JitterBuffer.SILENCE, gap.payload);
        assertSame(f2, j.poll(due, 0).payload);
        j.put(20_000, new byte[]{1}, 70);                   // too late: already played as silence
        assertSame(f3, j.poll(due, 0).payload);
        assertNull(j.poll(due, 0));
    }

    @Test public void rtcFrameOpensOnlyUnderItsKeyAndRefusesReplays() {
        SecretKey k = new SecretKeySpec(new byte[16], "AES"), other = new SecretKeySpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        byte[] d = RtcFrame.seal(k, 7, 140_000, new byte[]{1, 2, 3});
        RtcFrame.Frame f = RtcFrame.open(k, d);
        assertEquals(7, f.seq); assertEquals(140_000, f.ts); assertArrayEquals(new byte[]{1, 2, 3}, f.payload);
        // A different key, or one flipped bit in the last byte, makes open return null instead of
        // throwing.
        assertNull(RtcFrame.open(other, d));
        d[d.length - 1] ^= 1;
        assertNull(RtcFrame.open(k, d));
        RtcFrame.Box box = new RtcFrame.Box(k);
        byte[] s5 = RtcFrame.seal(k, 5, 0, new byte[1]), s4 = RtcFrame.seal(k, 4, 0, new byte[1]);
        // Box keeps a replay window: each sequence number opens once, an older one not yet seen (4
        // after 5) still opens, and once the newest jumps to 105, sequence 6 lies outside the
        // window and is refused.
        assertNotNull(box.onUdp(s5));
        assertNull(box.onUdp(s5));                           // replay
        assertNotNull(box.onUdp(s4));                        // late but new
        assertNull(box.onUdp(s4));
        assertNotNull(box.onUdp(RtcFrame.seal(k, 5 + 100, 0, new byte[1])));
        assertNull(box.onUdp(RtcFrame.seal(k, 6, 0, new byte[1])));   // fell out of the window
    }

    @Test public void videoChunksReassembleStaleOnesDropAndLossAsksForAKeyframe() {
        byte[] frame = new byte[1500];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        // 1500 bytes cut with VideoProto.CHUNK give three chunks, and the feed returns null until
        // the last chunk completes the frame.
        List<byte[]> c = VideoProto.pack(1, frame, true, VideoProto.CHUNK);
        assertEquals(3, c.size());
        VideoProto.Feed feed = new VideoProto.Feed();
        assertNull(feed.onData(c.get(0))); assertNull(feed.onData(c.get(1)));
        assertArrayEquals(frame, feed.onData(c.get(2)));
        assertTrue(feed.isKey());
        // A chunk of frame 1, which was already delivered, is dropped and counted in staleDropped.
        assertNull(feed.onData(VideoProto.pack(1, frame, true, 600).get(0)));   // an id already shown
        assertEquals(1, feed.staleDropped());
        // Frames 2 to 4, of 700 bytes each, need two 600-byte chunks, but only the first is fed,
        // so none of them completes.
        for (int id = 2; id <= 4; id++) feed.onData(VideoProto.pack(id, new byte[700], false, 600).get(0));   // frames cut short
        assertNotNull(feed.onData(VideoProto.pack(8, new byte[10], false, 600).get(0)));   // 5..7 never came
        // The request is cleared when taken, so the second call gives false.
        assertTrue(feed.takeKeyframeRequest());
        assertFalse(feed.takeKeyframeRequest());
    }
}
