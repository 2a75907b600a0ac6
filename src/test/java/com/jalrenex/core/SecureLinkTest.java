/*
 * Checks SecureLink over a real loopback TCP pair. link() opens both ends, runs the two handshakes
 * at the same time with each side given the other's keys, and returns {a's link, b's link}. The
 * first test sends three messages and an ack and reads them back field by field, in order. The
 * second test stops the receiver so the sender's queue fills up. It then expects file chunks to
 * block, some call frames to be refused with IOException, and the first call frame to reach the
 * reader ahead of file chunks queued before it.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class SecureLinkTest {
    /** Connects two links over loopback; b pins bPinEd as a's key. */
    static SecureLink[] link(Identity a, Identity b, byte[] bPinEd) throws Exception {
        // Only the listening socket is closed here; the accepted and connecting sockets stay open
        // inside the returned links.
        try (ServerSocket ss = new ServerSocket()) {
            ss.setReceiveBufferSize(16384);                // small socket buffers: a peer that stops reading soon stops the writer
            // Port 0 lets the system pick a free port, which the client reads back through
            // getLocalSocketAddress.
            ss.bind(new InetSocketAddress("127.0.0.1", 0));
            Socket s = new Socket();
            s.setSendBufferSize(16384);
            // connect returns before accept is called, because the system holds the connection in
            // the listen backlog; accept on the next lines then takes it on the same thread.
            s.connect(ss.getLocalSocketAddress());
            SecureLink la = new SecureLink(s);
            SecureLink lb = new SecureLink(ss.accept());
            // b's handshake runs on another thread because the two ends exchange handshake data,
            // so each must run while the other does.
            CompletableFuture<Boolean> hb = CompletableFuture.supplyAsync(() -> {
                try { return lb.handshake(b, "B", Crypto.b64(bPinEd), Crypto.b64(a.xPub()), false, null); }
                catch (Exception e) { throw new RuntimeException(e); } });
            // The finally below waits for b's side even when a's handshake throws, and a failure
            // there closes a's link and is rethrown, so link() returns only after both handshakes
            // finished.
            try {
                la.handshake(a, "A", Crypto.b64(b.edPub()), Crypto.b64(b.xPub()), true, null);
            } finally { try { hb.get(); } catch (Exception e) { la.close(); throw e; } }
            return new SecureLink[]{la, lb};
        }
    }

    @Test public void framesPassBothWaysInOrder() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        SecureLink[] l = link(a, b, a.edPub());
        assertEquals(b.id(), l[0].peerId());
        assertEquals("A", l[1].peerName());
        for (int i = 0; i < 3; i++) l[0].sendMsg(new byte[]{(byte) i}, i, "m" + i);
        l[1].sendAck(new byte[]{7});
        for (int i = 0; i < 3; i++) {
            Bin.R r = new Bin.R(l[1].recvFrame());
            assertEquals(SecureLink.F_MSG, r.u8());
            // After the type byte, the fields come back in the order sendMsg was given them:
            // payload bytes, the number as u32, then the text.
            r.bytes(); assertEquals(i, r.u32()); assertEquals("m" + i, r.str());
        }
        assertEquals(SecureLink.F_ACK, l[0].recvFrame()[0]);
        l[0].close(); l[1].close();
    }

    @Test(timeout = 30000) public void callFramesGoFirstAndAreDroppedWhenSlowWhileFileChunksWaitForTheQueue() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        SecureLink[] l = link(a, b, a.edPub());
        byte[] chunk = new byte[SecureLink.CHUNK];
        java.util.concurrent.atomic.AtomicInteger queuedFiles = new java.util.concurrent.atomic.AtomicInteger();
        CompletableFuture<Void> sent = CompletableFuture.runAsync(() -> {   // b reads nothing yet: the socket fills up
            // queuedFiles counts each sendFileData call that returned, and n takes its value, so
            // offsets run 0, CHUNK, 2*CHUNK and so on up to 11*CHUNK.
            try { for (int n = 0; n < 12; n = queuedFiles.incrementAndGet()) l[0].sendFileData("f", (long) n * chunk.length, chunk, chunk.length); }
            catch (IOException e) { throw new RuntimeException(e); }
        });
        while (l[0].txqBytesNow() <= 128 << 10) Thread.sleep(20);        // the writer is stuck
        // Once more than 128 << 10 = 131072 bytes wait in the queue, another 300 ms gives the
        // sender time to queue more if it could; it must still be blocked, with the queue under
        // 131072 + 2 chunks.
        Thread.sleep(300);
        assertFalse("file chunks wait for the queue to drain", sent.isDone());
        assertTrue(l[0].txqBytesNow() < (128 << 10) + 2 * SecureLink.CHUNK);
        int filesBeforeCalls = queuedFiles.get(), calls = 0, dropped = 0;
        for (int i = 0; i < 80; i++) try { l[0].sendCallFrame(new byte[1000]); calls++; } catch (IOException rtDrop) { dropped++; }
        assertTrue(calls > 0 && dropped > 0);
        int files = 0, callsRead = 0, filesAheadOfCalls = -1;
        while (files < 12 || callsRead < calls) {
            byte t = l[1].recvFrame()[0];
            // callsRead++ == 0 holds only for the first call frame, so filesAheadOfCalls becomes
            // the number of file chunks read before it.
            if (t == SecureLink.F_CALLD && callsRead++ == 0) filesAheadOfCalls = files;
            if (t == SecureLink.F_FILED) files++;
        }
        sent.get();
        // For example, if 5 chunks were queued before the calls but only 2 were read ahead of the
        // first call frame, the call frames jumped the queue.
        assertTrue("call frames pass file chunks queued before them", filesAheadOfCalls < filesBeforeCalls);
        l[0].close(); l[1].close();
    }
}
