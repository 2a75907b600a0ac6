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
        final List<Long> attach = new CopyOnWriteArrayList<>();
        volatile BiConsumer<Long, Long> onAttach = (d, t) -> { };
        public volatile java.util.function.Consumer<Socket> pair;
        public volatile BiConsumer<String, String> onCall;
        public Peer() throws Exception {
            id = Identity.generate(); root = Files.createTempDirectory("peer").toFile();
            book = new FriendBook(new File(root, "friends.enc"), Crypto.rnd(32));
            store = new Store(root);
            net = new SSCNet(id, "P-" + id.id().substring(0, 4), book, store, root, this);
        }
        void befriend(Peer o, String ep) { book.add(o.id.id(), o.id.edPub(), o.id.xPub(), "friend", true); book.setEp(o.id.id(), ep); }
        public String await(String prefix) throws InterruptedException {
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
        public void onPairSocket(Socket s) { pair.accept(s); }
        public void onAttach(String fid, String att, long done, long total) { attach.add(done); onAttach.accept(done, total); }
        public void onChat(String fid) { }
        public void onRead(String fid) { ev.add("read"); }
    }

    static Peer[] friends() throws Exception {
        Peer a = new Peer(), b = new Peer();
        a.net.start(); b.net.start();
        a.befriend(b, b.net.selfChatAddrs()); b.befriend(a, a.net.selfChatAddrs());
        a.net.connect(b.id.id());
        a.await("link true"); b.await("link true");
        return new Peer[]{a, b};
    }

    @Test public void textBothWaysArrivesOnceStoredEncrypted() throws Exception {
        Peer[] p = friends();
        String a = p[0].id.id(), b = p[1].id.id();
        p[0].net.sendText(b, "机密 hello");
        assertEquals("msg 机密 hello", p[1].await("msg"));
        p[1].net.sendText(a, "back");
        assertEquals("msg back", p[0].await("msg"));
        p[0].net.sendText(b, "second");
        p[1].await("msg second");
        List<Store.Msg> got = p[1].store.load(a, p[1].book.storeKey(a));
        assertEquals(3, got.size());
        assertEquals(2, p[1].store.unread(a, p[1].book.storeKey(a)));
        assertFalse(new String(Files.readAllBytes(new File(p[1].root, "msgs/" + a + ".log").toPath()), "UTF-8").contains("hello"));
        p[1].net.markRead(a);
        p[0].await("read");
        assertEquals(0, p[1].store.unread(a, p[1].book.storeKey(a)));
    }

    @Test public void messageToAPeerThatIsDownArrivesOnceItStarts() throws Exception {
        Peer a = new Peer(), b = new Peer();
        a.net.start();
        a.befriend(b, ""); b.befriend(a, a.net.selfChatAddrs());
        a.net.sendText(b.id.id(), "while you were out");
        Thread.sleep(300);
        b.net.start();
        assertEquals("msg while you were out", b.await("msg"));
        a.net.networkChanged();                      // links rebuilt: the acked text is not sent again
        b.await("link true");
        Thread.sleep(500);
        assertEquals(1, b.store.load(a.id.id(), b.book.storeKey(a.id.id())).size());
    }

    @Test public void fileArrivesWholeAndResumesAfterADroppedLink() throws Exception {
        Peer[] p = friends();
        String a = p[0].id.id(), b = p[1].id.id();
        byte[] data = Crypto.rnd(3_000_000);
        File src = new File(p[0].root, "pick.bin");
        Files.write(src.toPath(), data);
        CompletableFuture<Void> dropped = new CompletableFuture<>();
        p[1].onAttach = (done, total) -> { if (done > 1_000_000 && !dropped.isDone()) { dropped.complete(null); new Thread(p[1].net::networkChanged).start(); } };
        Store.Msg sent = p[0].net.sendFile(b, src, Store.K_FILE, "报告.pdf");
        assertFalse(src.exists());
        assertEquals("msg 报告.pdf", p[1].await("msg"));
        assertTrue(dropped.isDone());
        for (int i = 1; i < p[1].attach.size(); i++) assertTrue("restarted", p[1].attach.get(i) >= p[1].attach.get(i - 1));
        assertEquals(3_000_000L, (long) p[1].attach.get(p[1].attach.size() - 1));
        Store.Msg got = p[1].store.last(a, p[1].book.storeKey(a));
        assertEquals(sent.att, got.att);
        assertEquals(Store.K_FILE, got.kind);
        assertArrayEquals(data, p[1].net.attachmentPlain(a, got));
        for (long end = System.currentTimeMillis() + 5000; p[0].attach.get(p[0].attach.size() - 1) != 3_000_000L && System.currentTimeMillis() < end; ) Thread.sleep(50);
        assertEquals(3_000_000L, (long) p[0].attach.get(p[0].attach.size() - 1));
    }

    @Test public void callSignalArrivesAsOnCallSignal() throws Exception {
        Peer[] p = friends();
        p[0].net.sendCallSignal(p[1].id.id(), "{\"ev\":\"INVITE\",\"cid\":\"7\"}");
        assertEquals("call {\"ev\":\"INVITE\",\"cid\":\"7\"}", p[1].await("call"));
        assertEquals(0, p[1].store.load(p[0].id.id(), p[1].book.storeKey(p[0].id.id())).size());
    }

    @Test public void peerPresentingAnotherKeyRaisesSecurityAlert() throws Exception {
        Peer a = new Peer(), b = new Peer();
        a.net.start(); b.net.start();
        Identity other = Identity.generate();
        a.book.add(b.id.id(), other.edPub(), other.xPub(), "B", true);   // a pinned another key under b's id
        a.book.setEp(b.id.id(), b.net.selfChatAddrs());
        b.befriend(a, "");
        a.net.connect(b.id.id());
        assertEquals("sec 2 " + b.id.id(), a.await("sec"));
        assertFalse(a.net.linkUp(b.id.id()));
        Peer stranger = new Peer();
        stranger.net.start();
        stranger.befriend(a, a.net.selfChatAddrs());
        stranger.net.connect(a.id.id());
        assertEquals("sec 1 " + stranger.id.id(), a.await("sec"));
    }

    @Test public void pairingConnectionReachesOnPairSocket() throws Exception {
        Peer b = new Peer();
        b.net.start();
        Identity a = Identity.generate();
        CompletableFuture<String> sasB = new CompletableFuture<>();
        b.pair = s -> { try { sasB.complete(new Pairing(s, b.id, "B", "Q2W3E4", null, false).exchange().sas); } catch (Exception e) { sasB.completeExceptionally(e); } };
        String ep = b.net.selfChatAddrs().split(",")[0];
        try (Socket s = new Socket(ep.substring(0, ep.lastIndexOf(':')), b.net.port())) {
            Pairing p = new Pairing(s, a, "A", "Q2W3E4", null, true);
            assertEquals(p.exchange().sas, sasB.get(10, TimeUnit.SECONDS));
        }
    }
}
