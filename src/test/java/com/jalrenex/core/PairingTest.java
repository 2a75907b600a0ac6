package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class PairingTest {
    /** Two Pairing ends joined by pipes, as over a relayed stream. */
    static Pairing[] pipe(Identity a, String codeA, Identity b, String codeB) throws Exception {
        PipedInputStream ai = new PipedInputStream(1 << 16), bi = new PipedInputStream(1 << 16);
        PipedOutputStream ao = new PipedOutputStream(bi), bo = new PipedOutputStream(ai);
        return new Pairing[]{
            new Pairing(ai, ao, () -> "127.0.0.1:1", () -> { ai.close(); ao.close(); }, a, "Alice", codeA, null, true),
            new Pairing(bi, bo, () -> "127.0.0.1:2", () -> { bi.close(); bo.close(); }, b, "Bob", codeB, null, false)};
    }

    static FriendBook book() throws Exception {
        return new FriendBook(new File(Files.createTempDirectory("fb").toFile(), "friends.enc"), Crypto.rnd(32));
    }

    @Test public void sameCodeGivesSameSasAndConfirmMakesFriends() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        Pairing[] p = pipe(a, "ABC234", b, "abc234");
        FriendBook ba = book(), bb = book();
        // one thread per end: piped streams belong to the threads that use them
        CompletableFuture<Pairing.Pending> rb = new CompletableFuture<>();
        new Thread(() -> { try { Pairing.Pending r = p[1].exchange(); p[1].confirm(bb); rb.complete(r); } catch (Exception e) { rb.completeExceptionally(e); } }).start();
        Pairing.Pending pa = p[0].exchange();
        p[0].confirm(ba);
        assertEquals(b.id(), pa.id);
        assertEquals(a.id(), rb.get().id);
        assertEquals(pa.sas, rb.get().sas);
        assertArrayEquals(b.edPub(), ba.get(b.id()).ed);
        assertEquals("Alice", bb.get(a.id()).name);
        assertTrue(bb.get(a.id()).verified);
    }

    @Test public void wrongCodeFailsOnBothSides() throws Exception {
        Pairing[] p = pipe(Identity.generate(), "ABC234", Identity.generate(), "ABC235");
        CompletableFuture<Pairing.Pending> rb = new CompletableFuture<>();
        new Thread(() -> { try { rb.complete(p[1].exchange()); } catch (Exception e) { rb.completeExceptionally(e); } }).start();
        try { p[0].exchange(); fail(); } catch (Pairing.Fail expected) { p[0].close(); }
        try { rb.get(); fail(); } catch (java.util.concurrent.ExecutionException expected) { }
    }

    @Test public void qrPayloadParsesBack() {
        Identity a = uncheckedId();
        Pairing.Pending q = Pairing.parseQr(Pairing.qrPayload(a, "张三", "10.0.0.2:46811", "K7M2QX"));
        assertEquals(a.id(), q.id);
        assertEquals("张三", q.name);
        assertEquals("K7M2QX", q.code);
        assertThrows(Pairing.Fail.class, () -> Pairing.parseQr("https://example.com/x.y.z.w"));
    }

    static Identity uncheckedId() { try { return Identity.generate(); } catch (Exception e) { throw new RuntimeException(e); } }
}
