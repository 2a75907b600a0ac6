/*
 * Tests SSCNet between in-process peers: a text sent while the receiver was down, a 3 MB file that
 * resumes after its link drops, probing a linked friend, and refusal of an unknown sender. Each
 * Peer owns an identity, friend book, store and SSCNet in its own temp directory, and turns the Ui
 * callbacks into text events on a queue. Tests wait on those events with await by prefix, and
 * friends() links two peers before a test starts.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Test;

public class SSCNetTest {
    /** One phone's core objects (a second phone for the app's tests too). */
    public static final class Peer implements SSCNet.Ui {
        public final Identity id; public final FriendBook book; public final Store store; public final SSCNet net; final File root;
        final BlockingQueue<String> ev = new LinkedBlockingQueue<>();
        /**
         * Every progress value the net reports, in order, for checking that a transfer never goes
         * backwards and ends at its size.
         */
        final List<Long> attach = new CopyOnWriteArrayList<>();
        volatile BiConsumer<Long, Long> onAttach = (d, t) -> { };
        /**
         * When set, call signals go here instead of onto the event queue.
         */
        public volatile BiConsumer<String, String> onCall;
        public Peer() throws Exception {
            id = Identity.generate(); root = Files.createTempDirectory("peer").toFile();
            book = new FriendBook(new File(root, "friends.enc"), Crypto.rnd(32));
            store = new Store(root);
            net = new SSCNet(id, "P-" + id.id().substring(0, 4), book, store, root, this);
        }
        /**
         * Adds o as a verified friend named "friend"; an empty ep stores no address for o.
         */
        void befriend(Peer o, String ep) { book.add(o.id.id(), o.id.edPub(), o.id.xPub(), "friend", true); book.setEp(o.id.id(), ep); }
        public String await(String prefix) throws InterruptedException {
            // Events that don't match the prefix are dropped while waiting, so a later await
            // cannot see them; nothing matching in 15 s fails the test.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                String e = ev.poll(100, TimeUnit.MILLISECONDS);
                if (e != null && e.startsWith(prefix)) return e;
            }
            throw new AssertionError("no event " + prefix);
        }
        public void onCallSignal(String fid, String json) { if (onCall != null) onCall.accept(fid, json); else ev.add("call " + json); }
        public void onMessage(String fid, Store.Msg m) { ev.add("msg " + (m.att == null ? m.text : m.note)); }
        public void onLinkState(String fid, boolean up) { ev.add("link " + up); }
        public void onSecurity(int e, String fid, String d) { ev.add("sec " + e + " " + fid); }
        public void onNearby() { }
        public void onPairSocket(Socket s) { }
        public void onAttach(String fid, String att, long done, long total) { attach.add(done); onAttach.accept(done, total); }
        public void onChat(String fid) { }
        public void onRead(String fid) { ev.add("read"); }
    }

    static Peer[] friends() throws Exception {
        Peer a = new Peer(), b = new Peer();
        a.net.start(); b.net.start();
        // Each peer stores the other's current chat addresses, then a dials and both must report
        // the link up.
        a.befriend(b, b.net.selfChatAddrs()); b.befriend(a, a.net.selfChatAddrs());
        a.net.connect(b.id.id());
        a.await("link true"); b.await("link true");
        return new Peer[]{a, b};
    }

    @Test public void messageToAPeerThatIsDownArrivesOnceItStarts() throws Exception {
        Peer a = new Peer(), b = new Peer();
        a.net.start();
        a.befriend(b, ""); b.befriend(a, a.net.selfChatAddrs());
        a.net.sendText(b.id.id(), "while you were out");
        Thread.sleep(300);
        b.net.start();
        assertEquals("msg while you were out", b.await("msg"));
        CompletableFuture<Thread> reporter = new CompletableFuture<>();
        // Replaces a's directory signalling with one that records which thread reportAddress runs
        // on.
        a.net.dirSignaling = new Signaling() {
            public String queryAddress(String peerId) { return null; }
            public void reportAddress(String hint) { reporter.complete(Thread.currentThread()); }
            public boolean requestHolePunch(String peerId) { return false; }
        };
        a.net.networkChanged();                      // links rebuilt: the acked text is not sent again
        assertNotSame("the report leaves the calling (main) thread", Thread.currentThread(), reporter.get(5, TimeUnit.SECONDS));
        b.await("link true");
        Thread.sleep(500);
        // Exactly one stored message shows the rebuilt link did not deliver the text twice.
        assertEquals(1, b.store.load(a.id.id(), b.book.storeKey(a.id.id())).size());
    }

    @Test public void fileArrivesWholeAndResumesAfterADroppedLink() throws Exception {
        Peer[] p = friends();
        String a = p[0].id.id(), b = p[1].id.id();
        byte[] data = Crypto.rnd(3_000_000);
        File src = new File(p[0].root, "pick.bin");
        Files.write(src.toPath(), data);
        CompletableFuture<Void> dropped = new CompletableFuture<>();
        // Once b has more than 1,000,000 bytes, the link is dropped exactly once, on a new thread
        // rather than inside the progress callback.
        p[1].onAttach = (done, total) -> { if (done > 1_000_000 && !dropped.isDone()) { dropped.complete(null); new Thread(p[1].net::networkChanged).start(); } };
        Store.Msg sent = p[0].net.sendFile(b, src, Store.K_FILE, "报告.pdf");
        // sendFile takes over the picked file: the source no longer exists after the call.
        assertFalse(src.exists());
        assertEquals("msg 报告.pdf", p[1].await("msg"));
        assertTrue(dropped.isDone());
        // Progress that never decreases across the drop shows the transfer resumed instead of
        // starting over from zero.
        for (int i = 1; i < p[1].attach.size(); i++) assertTrue("restarted", p[1].attach.get(i) >= p[1].attach.get(i - 1));
        assertEquals(3_000_000L, (long) p[1].attach.get(p[1].attach.size() - 1));
        Store.Msg got = p[1].store.last(a, p[1].book.storeKey(a));
        assertEquals(sent.att, got.att);
        assertEquals(Store.K_FILE, got.kind);
        assertArrayEquals(data, p[1].net.attachmentPlain(a, got));
        // The sender's last progress report can lag behind the receiver's, so it is polled for up
        // to 5 s.
        for (long end = System.currentTimeMillis() + 5000; p[0].attach.get(p[0].attach.size() - 1) != 3_000_000L && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(3_000_000L, (long) p[0].attach.get(p[0].attach.size() - 1));
    }

    @Test public void aProbeOfALinkedFriendFindsItsDirectRouteWorking() throws Exception {
        Peer[] p = friends();
        String b = p[1].id.id();
        for (int i = 0; i < 10; i++) p[0].net.probeTrigger(b, List.of(b), null);   // each new link loses to the old one
        // Each logged event must carry the "ep: 通" outcome, and the link must still be up
        // afterwards.
        for (FriendBook.Event e : p[0].book.events()) assertTrue(e.detail, e.detail.startsWith("ep: 通"));
        assertTrue(p[0].net.linkUp(b));
    }

    @Test public void aStrangersKeyIsRefusedWithAnAlert() throws Exception {
        Peer a = new Peer();
        a.net.start();
        Peer stranger = new Peer();
        stranger.net.start();
        stranger.befriend(a, a.net.selfChatAddrs());
        stranger.net.connect(a.id.id());
        // a has no book entry for the stranger, so its dial is refused with security event 1.
        assertEquals("sec 1 " + stranger.id.id(), a.await("sec"));
    }
}
