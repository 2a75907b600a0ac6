package com.jalrenex.core;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class SecureLinkTest {
    /** Connects two links over loopback; b pins bPinEd as a's key. */
    static SecureLink[] link(Identity a, Identity b, byte[] bPinEd) throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            SecureLink la = new SecureLink(new Socket("127.0.0.1", ss.getLocalPort()));
            SecureLink lb = new SecureLink(ss.accept());
            CompletableFuture<Boolean> hb = CompletableFuture.supplyAsync(() -> {
                try { return lb.handshake(b, "B", Crypto.b64(bPinEd), Crypto.b64(a.xPub()), false, null); }
                catch (Exception e) { throw new RuntimeException(e); } });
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
            r.bytes(); assertEquals(i, r.u32()); assertEquals("m" + i, r.str());
        }
        assertEquals(SecureLink.F_ACK, l[0].recvFrame()[0]);
        l[0].close(); l[1].close();
    }

    @Test public void changedKeyRaisesKeyMismatch() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        try {
            link(a, b, Identity.generate().edPub());
            fail();
        } catch (Exception e) {
            Throwable c = e; while (c.getCause() != null && !(c instanceof SecureLink.KeyMismatch)) c = c.getCause();
            assertTrue(String.valueOf(e), c instanceof SecureLink.KeyMismatch);
            assertEquals(a.id(), ((SecureLink.KeyMismatch) c).peerId);
        }
    }
}
