/*
 * Tests Pairing between two identities whose ends talk over crossed piped streams. Matching codes
 * give both ends the same SAS, and confirm adds each side as a verified friend, while a wrong code
 * fails. Failed codes are counted in static state shared by every pairing in the JVM, so the
 * lockout test resets pairLockUntil itself.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PairingTest {
    /** Two Pairing ends joined by pipes, as over a relayed stream. */
    static Pairing[] pipe(Identity a, String codeA, Identity b, String codeB) throws Exception {
        // Each end's output pipe feeds the other's 64 KiB input buffer; each closer shuts its own
        // end's two streams, which also ends the other end's reads.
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
        // The codes differ only in letter case and must still pair.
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

    /** Runs one end's exchange on its own thread; r gets the Pending or the failure. */
    static Thread end(Pairing p, CompletableFuture<Object> r) {
        // A failure is completed as a normal value, not exceptionally, so callers test the result
        // with instanceof.
        Thread t = new Thread(() -> { try { r.complete(p.exchange()); } catch (Exception e) { r.complete(e); } });
        t.start();
        return t;
    }

    /** One pairing over pipes; false when b's code was wrong. */
    static boolean pairs(Identity a, Identity b, String codeB) throws Exception {
        Pairing[] p = pipe(a, "ABC234", b, codeB);
        CompletableFuture<Object> rb = new CompletableFuture<>();
        end(p[1], rb);
        // Closing a's pipes after its Fail ends b's exchange instead of leaving it blocked, so the
        // wait for b returns.
        try { p[0].exchange(); } catch (Pairing.Fail wrong) { p[0].close(); rb.get(10, TimeUnit.SECONDS); return false; }
        return rb.get(10, TimeUnit.SECONDS) instanceof Pairing.Pending;
    }

    @Test public void fiveFailedCodesMakeTheNextPairingWaitAndASuccessResetsTheCount() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        assertTrue(pairs(a, b, "ABC234"));                            // counting starts from a success
        for (int i = 0; i < 3; i++) assertFalse(pairs(a, b, "ABC235"));
        // A success after three failures clears the count, so the two failures that follow leave
        // it at two.
        assertTrue(pairs(a, b, "ABC234"));
        for (int i = 0; i < 2; i++) assertFalse(pairs(a, b, "ABC235"));
        long t0 = System.currentTimeMillis();
        assertTrue(pairs(a, b, "ABC234"));                            // 2 failures since the success: no wait
        assertTrue(System.currentTimeMillis() - t0 < 5000);
        // Five failures in a row; the pairing after them is the one that must wait.
        for (int i = 0; i < 5; i++) assertFalse(pairs(a, b, "ABC235"));
        Pairing[] p = pipe(a, "ABC234", b, "ABC234");
        CompletableFuture<Object> ra = new CompletableFuture<>(), rb = new CompletableFuture<>();
        Thread ta = end(p[0], ra), tb = end(p[1], rb);
        try {
            // 1.5 s is long enough to show both ends held back without waiting out the lock.
            Thread.sleep(1500);
            assertFalse("the pairing after five failures waits", ra.isDone() || rb.isDone());
        } finally {
            java.lang.reflect.Field lock = Pairing.class.getDeclaredField("pairLockUntil");   // no 30 s wait for the other tests
            lock.setAccessible(true);
            lock.setLong(null, 0);
            // With the lock cleared, both ends are interrupted, and a must then complete with a
            // Pending within 10 s.
            ta.interrupt(); tb.interrupt();
        }
        assertTrue(ra.get(10, TimeUnit.SECONDS) instanceof Pairing.Pending);
    }
}
