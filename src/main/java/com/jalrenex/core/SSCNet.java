/*
 * The network layer: one TCP listener and one UDP socket (port 46811, or one free port for both),
 * one SecureLink per friend pinned to the keys in the FriendBook, and everything that rides on the
 * links: text messages (kept in the Store, resent until acked), attachments (kept in the Attic,
 * streamed in chunks and resumed after a drop), call signals and call media. Friends are reached at
 * their stored address, then at what the directory reports, then by a punch ticket and a dial the
 * directory brokers. A keeper thread sends heartbeats, drops stuck links and reconnects the rest.
 * Callbacks to the Ui run on network threads.
 */
package com.jalrenex.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** 网络层：好友直连、消息、附件、通话信令与媒体、目录牵线。 */
public final class SSCNet {
    public interface Ui {
        void onCallSignal(String fid, String json);
        void onMessage(String fid, Store.Msg m);
        void onLinkState(String fid, boolean up);
        /** 1 unknown key refused, 2 a friend's key changed, 4 same account elsewhere, 6 friend unreachable. */
        void onSecurity(int event, String fid, String detail);
        void onNearby();
        void onPairSocket(Socket s);
        /** done < 0: the transfer failed. */
        void onAttach(String fid, String attId, long done, long total);
        void onChat(String fid);
        void onRead(String fid);
    }

    public static final int PORT = 46811;
    private static final long KEEP_MS = 15000;

    private final Identity me;
    private volatile String myName;
    private final FriendBook book;
    private final Store store;
    public final Attic attic;
    private final Ui ui;

    // wiring set by the app
    public volatile Signaling dirSignaling;
    public volatile BiConsumer<String, Boolean> dialAckSend;
    public volatile Predicate<String> dirDialAsk;
    public volatile Consumer<String> onSendQZombie;
    public volatile Runnable addrRevoked;
    public volatile Consumer<String> srvKnock;
    public volatile BiConsumer<String, BiConsumer<String, String>> dirUdpQuery;
    /** Call media from a friend (over UDP or the link). */
    public volatile BiConsumer<String, byte[]> onMedia;

    private ServerSocket server;
    private DatagramSocket udp;
    private final Map<String, SecureLink> links = new ConcurrentHashMap<>();
    private final Set<SecureLink> outLinks = ConcurrentHashMap.newKeySet();
    private final Set<String> connecting = ConcurrentHashMap.newKeySet(), unreachable = ConcurrentHashMap.newKeySet(),
            alerted = ConcurrentHashMap.newKeySet();
    /** Sent texts not yet acked, per friend, by message id. */
    private final Map<String, Map<String, Store.Msg>> outbox = new ConcurrentHashMap<>();
    private final Map<String, Out> sending = new ConcurrentHashMap<>();
    private final Map<String, In> receiving = new ConcurrentHashMap<>();
    private final Map<String, InetSocketAddress> udpPeer = new ConcurrentHashMap<>();
    private final Map<String, Long> udpHeard = new ConcurrentHashMap<>();
    private final Map<String, Integer> stalls = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();
    private volatile String lastSig = "";

    /** An attachment on its way out. */
    private static final class Out {
        final String fid, att; final long size; final byte[] sha; final Store.Msg m;
        Out(String fid, String att, long size, byte[] sha, Store.Msg m) { this.fid = fid; this.att = att; this.size = size; this.sha = sha; this.m = m; }
    }

    /** An attachment on its way in, staged in Attic.tmpFor. */
    private static final class In {
        final String fid; final long size; final byte[] sha, mid; final int kind; final String name; final long ts;
        In(String fid, long size, byte[] sha, int kind, byte[] mid, String name, long ts) {
            this.fid = fid; this.size = size; this.sha = sha; this.kind = kind; this.mid = mid; this.name = name; this.ts = ts;
        }
    }

    public SSCNet(Identity me, String myName, FriendBook book, Store store, File root, Ui ui) {
        this.me = me; this.myName = myName; this.book = book; this.store = store; this.ui = ui;
        this.attic = new Attic(root);
    }

    /** Opens the sockets and starts the threads; later calls do nothing. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        ServerSocket ss = null;
        DatagramSocket ds;
        try {
            ss = new ServerSocket(PORT);
            ds = new DatagramSocket(PORT);
        } catch (IOException taken) {
            if (ss != null) ss.close();
            for (int i = 0; ; i++) {
                ss = new ServerSocket(0);
                try { ds = new DatagramSocket(ss.getLocalPort()); break; }
                catch (SocketException e) { ss.close(); if (i > 20) throw e; }
            }
        }
        server = ss; udp = ds; lastSig = netSig();
        daemon("ssc-accept", this::acceptLoop);
        daemon("ssc-udp", this::udpLoop);
        daemon("ssc-keep", this::keepLoop);
    }

    public void setName(String name) { myName = name; }

    public int port() { return server == null ? PORT : server.getLocalPort(); }

    /** Our chat addresses, host:port, comma-separated (loopback when there is nothing else). */
    public String selfChatAddrs() {
        StringBuilder s = new StringBuilder();
        for (InetAddress a : localAddrs()) if (a instanceof Inet4Address) s.append(s.length() == 0 ? "" : ",").append(a.getHostAddress()).append(':').append(port());
        return s.length() == 0 ? "127.0.0.1:" + port() : s.toString();
    }

    /** This machine's network signature: its addresses, sorted. */
    public static String netSig() {
        List<String> l = new ArrayList<>();
        for (InetAddress a : localAddrs()) l.add(a.getHostAddress());
        Collections.sort(l);
        return String.join(",", l);
    }

    private static List<InetAddress> localAddrs() {
        List<InetAddress> l = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp() && !ni.isLoopback())
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) if (!a.isLinkLocalAddress()) l.add(a);
        } catch (Exception ignored) {}
        return l;
    }

    /** Called on screen-on, network events and a timer: a changed signature rebuilds everything. */
    public void pulse(String sig) {
        if (!sig.isEmpty() && !sig.equals(lastSig)) networkChanged();
        else for (FriendBook.Friend f : book.all()) connect(f.id);
    }

    /** Our addresses changed: re-report them (off the calling thread, which may be the main one) and rebuild every link. */
    public void networkChanged() {
        lastSig = netSig();
        for (SecureLink l : links.values()) close(l);
        Signaling s = dirSignaling;
        if (s != null) daemon("ssc-report", () -> s.reportAddress(selfChatAddrs()));
        Runnable r = addrRevoked;
        if (r != null) r.run();
        for (FriendBook.Friend f : book.all()) connect(f.id);
    }

    // ---- what the screens call ----

    public boolean linkUp(String fid) { return links.containsKey(fid); }

    /** Stores a text and sends it now, or when the link comes up. */
    public Store.Msg sendText(String fid, String text) {
        Store.Msg m = new Store.Msg(false, text);
        store.append(fid, book.storeKey(fid), m);
        outbox.computeIfAbsent(fid, k -> new ConcurrentHashMap<>()).put(Crypto.hex(m.id), m);
        flush(fid);
        return m;
    }

    /** Moves the plain file src into the Attic (src is shredded), stores the message and sends it. */
    public Store.Msg sendFile(String fid, File src, int kind, String name) throws IOException {
        long size = src.length();
        if (size > SecureLink.MAX_FILE) throw new IOException("文件超过 512 MB");
        byte[] sha;
        try (InputStream in = new FileInputStream(src)) { sha = digest(in); }
        String att = Crypto.hex(Crypto.rnd(16));
        attic.adopt(att, attic.key(book.storeKey(fid), att), src);
        Store.Msg m = new Store.Msg(false, "");
        m.kind = kind; m.att = att; m.note = name;
        store.append(fid, book.storeKey(fid), m);
        sending.put(att, new Out(fid, att, size, sha, m));
        ui.onAttach(fid, att, 0, size);
        flush(fid);
        return m;
    }

    /** Marks the chat read and tells the friend. */
    public void markRead(String fid) {
        store.markAllRead(fid, book.storeKey(fid));
        SecureLink l = links.get(fid);
        if (l != null) try { l.sendRead(seq.incrementAndGet()); } catch (IOException ignored) {}
    }

    public byte[] attachmentPlain(String fid, Store.Msg m) throws IOException {
        return attic.readAll(m.att, attic.key(book.storeKey(fid), m.att));
    }

    public void exportAttachment(String fid, Store.Msg m, File dest) throws IOException {
        attic.export(m.att, attic.key(book.storeKey(fid), m.att), dest);
    }

    // ---- calls ----

    /** A call signal (JSON) as an F_MSGX of kind K_CALL; connects first when there is no link. */
    public void sendCallSignal(String peer, String json) {
        SecureLink l = links.get(peer);
        if (l == null && reach(peer)) l = links.get(peer);
        if (l != null) try { l.sendMsgX(Crypto.rnd(16), seq.incrementAndGet(), json, Store.K_CALL, null, null, System.currentTimeMillis() / 1000); }
        catch (IOException ignored) {}
    }

    /** Asks the directory for the friend's UDP address, so call media can go over UDP. */
    public void mediaPrepare(String fid) {
        BiConsumer<String, BiConsumer<String, String>> q = dirUdpQuery;
        if (q != null) q.accept(fid, (h, p) -> udpPeer.put(fid, new InetSocketAddress(h, Integer.parseInt(p))));
    }

    /** Sends one call datagram: over UDP when the friend's address is known, over the link until UDP is heard back. */
    public void sendMedia(String fid, byte[] dg) {
        InetSocketAddress u = udpPeer.get(fid);
        if (u != null) {
            byte[] id = me.id().getBytes(StandardCharsets.US_ASCII);
            byte[] p = Crypto.cat(new byte[]{'M', (byte) id.length}, id, dg);
            try { udp.send(new DatagramPacket(p, p.length, u)); } catch (IOException ignored) {}
        }
        SecureLink l = links.get(fid);
        if (l != null && (u == null || System.currentTimeMillis() - udpHeard.getOrDefault(fid, 0L) > 2000))
            try { l.sendCallFrame(dg); } catch (IOException slow) { /* dropped, not queued */ }
    }

    /** Drops call frames still queued on the friend's link. */
    public void purgeCallFrames(String fid) {
        SecureLink l = links.get(fid);
        if (l != null) l.purgeRealtime();
    }

    // ---- directory wiring ----

    public void sendUdpPoke(String host, int port, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
    }

    /** The directory brought a dial: try the route it gave. */
    public void dialGo(String otherId, String addrs, String udpEp, String host, String lan) {
        FriendBook.Friend f = book.get(otherId);
        if (f == null || links.containsKey(otherId)) return;
        int c = udpEp.lastIndexOf(':');
        if (c > 0) try { sendUdpPoke(udpEp.substring(0, c), Integer.parseInt(udpEp.substring(c + 1)), "SSCP1 " + me.id()); } catch (Exception ignored) {}
        StringBuilder route = new StringBuilder(addrs);
        for (String a : addrs.split(",")) {
            int k = a.lastIndexOf(':');
            if (k <= 0) continue;
            for (String h : (host + "," + lan).split(",")) if (!h.isEmpty()) route.append(',').append(h).append(a.substring(k));
        }
        daemon("ssc-dialgo", () -> tryAddrs(f, route.toString()));
    }

    /** The directory says the friend can't be dialed: report it once until a link comes up. */
    public void dialDead(String otherId, String code) {
        FriendBook.Friend f = book.get(otherId);
        if (f == null || links.containsKey(otherId) || !unreachable.add(otherId)) return;
        ui.onSecurity(6, otherId, f.name + " 任何线路都连不上（" + code + "）");
    }

    /** A punch ticket through the directory: connect only when a friend signed it for us. */
    public void punchGo(byte[] ticket) {
        PunchTicket t = PunchTicket.parse(ticket);
        FriendBook.Friend f = t == null ? null : book.get(t.fromId);
        if (f == null || !t.toId.equals(me.id()) || links.containsKey(f.id)) return;
        try { if (!t.signedAs(Crypto.importEdPub(f.ed))) return; } catch (Exception e) { return; }
        daemon("ssc-punch", () -> tryAddrs(f, t.addrs));
    }

    /** Tries every route to the target (or to each id when the target names none) and records the results. */
    public void probeTrigger(String target, List<String> friendIds, Directory.Client dir) {
        for (String fid : friendIds.contains(target) ? List.of(target) : friendIds) {
            FriendBook.Friend f = book.get(fid);
            if (f == null) continue;
            probe(f, "ep", () -> tryAddrs(f, f.ep) ? "通 " + f.ep : "不通 " + f.ep);
            if (dir == null) continue;
            probe(f, "dir", () -> { String a = dir.queryAddress(fid); return a == null ? "目录查不到" : (tryAddrs(f, a) ? "通 " : "不通 ") + a; });
            probe(f, "punch", () -> dir.requestHolePunch(fid) ? "打洞券已送达" : "打洞券送不到");
            probe(f, "dial", () -> dir.sendDialAsk(fid) ? "已请目录牵线" : "牵线不成");
        }
    }

    private interface Probe { String run() throws Exception; }

    private void probe(FriendBook.Friend f, String route, Probe p) {
        String r;
        try { r = p.run(); } catch (Exception e) { r = "出错 " + e; }
        System.out.println("SSC-PROBE " + f.id + " " + route + ": " + r);
        book.event("PROBE", f.id, route + ": " + r);
    }

    // ---- links ----

    /** Connects to a friend in the background unless a link or an attempt exists. */
    public void connect(String fid) {
        if (links.containsKey(fid) || !connecting.add(fid)) return;
        daemon("ssc-reach", () -> { try { reach(fid); } finally { connecting.remove(fid); } });
    }

    /** The stored address, then the directory's, then a punch ticket and a dial through the directory. */
    private boolean reach(String fid) {
        FriendBook.Friend f = book.get(fid);
        if (f == null) return false;
        if (links.containsKey(fid) || tryAddrs(f, f.ep)) return true;
        Signaling s = dirSignaling;
        if (s == null) return false;
        String a = s.queryAddress(fid);
        if (a != null && tryAddrs(f, a)) return true;
        try { s.requestHolePunch(fid); } catch (Exception ignored) {}
        Predicate<String> ask = dirDialAsk;
        if (ask != null) ask.test(fid);
        return false;
    }

    private boolean tryAddrs(FriendBook.Friend f, String list) {
        for (String a : list.split(",")) {
            a = a.trim();
            int c = a.lastIndexOf(':');
            if (c <= 0 || isSelf(a)) continue;
            SecureLink l = null;
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(a.substring(0, c), Integer.parseInt(a.substring(c + 1))), 3000);
                l = new SecureLink(s);
                l.armHandshakeTimeout(10000);
                l.handshake(me, myName, Crypto.b64(f.ed), Crypto.b64(f.x), true, null);
                l.disarmHandshakeTimeout();
                register(f.id, l, true);
                if (!a.equals(f.ep)) { book.setEp(f.id, a); ui.onNearby(); }
                return true;
            } catch (SecureLink.KeyMismatch km) {
                close(l); keyChanged(f.id, km);
            } catch (Exception e) { close(l); }
        }
        return false;
    }

    private boolean isSelf(String a) {
        return a.endsWith(":" + port()) && (a.startsWith("127.") || Arrays.asList(selfChatAddrs().split(",")).contains(a));
    }

    private void keyChanged(String fid, SecureLink.KeyMismatch km) {
        FriendBook.Friend f = book.get(fid);
        if (alerted.add(fid + "|" + Crypto.hex(km.presented)))
            ui.onSecurity(2, fid, "好友 " + (f == null ? fid : f.name) + " 的密钥变了（可能有人冒充），已拒绝连接");
    }

    /** Of two links to one friend the one opened by the lower id stays, on both sides. */
    private void register(String fid, SecureLink l, boolean outgoing) {
        boolean mineWins = me.id().compareTo(fid) < 0;
        SecureLink loser;
        synchronized (links) {
            SecureLink old = links.get(fid);
            if (old != null && !old.isClosed() && (outLinks.contains(old) == mineWins || outgoing != mineWins)) loser = l;
            else { loser = old; links.put(fid, l); if (outgoing) outLinks.add(l); }
        }
        if (loser == l) { l.closeAfterWrites(); return; }   // the other side still reads our key confirmation
        close(loser);
        unreachable.remove(fid);
        stalls.remove(fid);
        ui.onLinkState(fid, true);
        daemon("ssc-link", () -> readLoop(fid, l));
        flush(fid);
    }

    private void readLoop(String fid, SecureLink l) {
        try {
            for (;;) {
                byte[] f = l.recvFrame();
                try { onFrame(fid, l, f); } catch (RuntimeException e) { System.err.println("SSC bad frame from " + fid + ": " + e); }
            }
        } catch (IOException ignored) {
        } finally {
            close(l);
            outLinks.remove(l);
            if (links.remove(fid, l)) {
                ui.onLinkState(fid, false);
                daemon("ssc-redial", () -> { try { Thread.sleep(1000); } catch (InterruptedException e) { return; } connect(fid); });
            }
        }
    }

    /** Sends what waits for this friend: unacked texts and unfinished attachments. */
    private void flush(String fid) {
        SecureLink l = links.get(fid);
        if (l == null) { connect(fid); return; }
        try {
            for (Store.Msg m : outbox.getOrDefault(fid, Collections.emptyMap()).values())
                l.sendMsgX(m.id, seq.incrementAndGet(), m.text, m.kind, null, null, m.ts);
            for (Out o : sending.values())
                if (o.fid.equals(fid))
                    l.sendFileHdr(o.att, "application/octet-stream", Crypto.b64(o.sha), o.size,
                            Crypto.cat(Bin.u8(o.m.kind), Bin.bytes(o.m.id), Bin.str(o.m.note), Bin.u32(o.m.ts)));
        } catch (IOException ignored) { /* the link went down: flushed again when it is back */ }
    }

    private void onFrame(String fid, SecureLink l, byte[] f) throws IOException {
        Bin.R r = new Bin.R(f);
        switch ((byte) r.u8()) {
            case SecureLink.F_MSG: { byte[] id = r.bytes(); r.u32(); inbound(fid, l, id, r.str(), System.currentTimeMillis() / 1000); break; }
            case SecureLink.F_MSGX: {
                byte[] id = r.bytes(); r.u32();
                String body = r.str(); int kind = r.u8(); r.str(); r.str(); long ts = r.u32();
                if (kind == Store.K_CALL) ui.onCallSignal(fid, body); else inbound(fid, l, id, body, ts);
                break;
            }
            case SecureLink.F_ACK: { Map<String, Store.Msg> q = outbox.get(fid); if (q != null) q.remove(Crypto.hex(r.bytes())); break; }
            case SecureLink.F_READ: ui.onRead(fid); break;
            case SecureLink.F_TYPING: ui.onChat(fid); break;
            case SecureLink.F_FILE: fileHeader(fid, l, r); break;
            case SecureLink.F_FILER: {
                Out o = sending.get(r.str());
                long off = r.u64();
                if (o != null && o.fid.equals(fid)) daemon("ssc-file-tx", () -> stream(l, o, off));
                break;
            }
            case SecureLink.F_FILED: fileData(fid, l, r); break;
            case SecureLink.F_FILEA: {
                String att = r.str(); long done = r.u64();
                Out o = sending.get(att);
                if (o == null || !o.fid.equals(fid)) break;
                if (done >= o.size) sending.remove(att);
                ui.onAttach(fid, att, done, o.size);
                break;
            }
            case SecureLink.F_CALLD: { BiConsumer<String, byte[]> s = onMedia; if (s != null) s.accept(fid, r.bytes()); break; }
            default: // F_PING heartbeats and frames this side does not use
        }
    }

    /** A text from a friend: stored once (resends carry the same id), acked every time. */
    private void inbound(String fid, SecureLink l, byte[] id, String text, long ts) throws IOException {
        byte[] k = book.storeKey(fid);
        Store.Msg m = null;
        synchronized (store) {
            if (!store.hasMid(fid, k, id)) {
                m = new Store.Msg(true, text);
                m.id = id; m.ts = ts; m.read = false;
                store.append(fid, k, m);
            }
        }
        l.sendAck(id);
        if (m != null) ui.onMessage(fid, m);
    }

    // ---- attachments ----

    private void fileHeader(String fid, SecureLink l, Bin.R r) throws IOException {
        String att = r.str(); r.str();
        byte[] sha = Crypto.unb64(r.str());
        long size = r.u64();
        In in = new In(fid, size, sha, r.u8(), r.bytes(), r.str(), r.u32());
        if (size < 0 || size > SecureLink.MAX_FILE) { ui.onAttach(fid, att, -1, size); return; }
        if (attic.exists(att)) { l.sendFileAck(att, size); return; }
        File tmp = attic.tmpFor(att);
        receiving.put(att, in);
        if (size == 0) { tmp.createNewFile(); complete(l, att, in, tmp); return; }
        l.sendFileResume(att, tmp.exists() ? tmp.length() : 0);
    }

    private void fileData(String fid, SecureLink l, Bin.R r) throws IOException {
        String att = r.str();
        long off = r.u64();
        byte[] chunk = r.fixed(r.u16());
        In in = receiving.get(att);
        File tmp = attic.tmpFor(att);
        if (in == null || !in.fid.equals(fid) || off != (tmp.exists() ? tmp.length() : 0) || off + chunk.length > in.size) return;
        try (OutputStream o = new FileOutputStream(tmp, true)) { o.write(chunk); }
        long done = off + chunk.length;
        ui.onAttach(fid, att, done, in.size);
        if (done < in.size) l.sendFileAck(att, done);
        else complete(l, att, in, tmp);
    }

    /** The whole file is staged: check it, adopt it into the Attic and store its message. */
    private void complete(SecureLink l, String att, In in, File tmp) throws IOException {
        receiving.remove(att);
        byte[] got;
        try (InputStream s = new FileInputStream(tmp)) { got = digest(s); }
        if (!Crypto.eq(got, in.sha)) { Attic.shredFile(tmp); ui.onAttach(in.fid, att, -1, in.size); return; }
        attic.adopt(att, attic.key(book.storeKey(in.fid), att), tmp);
        Store.Msg m = new Store.Msg(true, "");
        m.id = in.mid; m.ts = in.ts; m.read = false; m.kind = in.kind; m.att = att; m.note = in.name;
        store.append(in.fid, book.storeKey(in.fid), m);
        l.sendFileAck(att, in.size);
        ui.onAttach(in.fid, att, in.size, in.size);
        ui.onMessage(in.fid, m);
    }

    /** Streams an attachment from the offset the receiver asked for; sendFileData paces it. */
    private void stream(SecureLink l, Out o, long from) {
        byte[] fk = attic.key(book.storeKey(o.fid), o.att);
        try {
            for (long off = from; off < o.size; ) {
                byte[] c = attic.read(o.att, fk, off, SecureLink.CHUNK);
                if (c.length == 0) throw new IOException("附件缺段");
                l.sendFileData(o.att, off, c, c.length);
                off += c.length;
            }
        } catch (IOException e) {
            if (!attic.exists(o.att)) { sending.remove(o.att); ui.onAttach(o.fid, o.att, -1, o.size); }
        }
    }

    private static byte[] digest(InputStream in) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) d.update(b, 0, n);
            return d.digest();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    // ---- sockets ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            try { Socket s = server.accept(); daemon("ssc-in", () -> incoming(s)); }
            catch (IOException e) { return; }
        }
    }

    /** Tells a connection by the type byte of its first frame: pairing, or a friend's handshake. */
    private void incoming(Socket s) {
        SecureLink l = null;
        String pid = null;
        try {
            s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int len = in.readInt();
            if (len <= 0 || len > 65536) throw new IOException("bad first frame");
            byte[] f = new byte[len];
            in.readFully(f);
            Socket r = new Replay(s, Crypto.cat(Bin.u32(len), f));
            if (f[0] == SecureLink.T_PAIRING) { ui.onPairSocket(r); return; }
            if (f[0] != SecureLink.T_HANDSHAKE) throw new IOException("bad first frame");
            Bin.R h = new Bin.R(f);
            h.u8(); h.str();
            pid = Identity.idFromEd(h.fixed(32));
            FriendBook.Friend fr = book.get(pid);
            l = new SecureLink(r);
            if (fr == null) {
                l.writePlain(Crypto.cat(Bin.u8(SecureLink.T_ALERT), Bin.u8(SecureLink.R_UNKNOWN_KEY)));
                if (alerted.add("1|" + pid)) ui.onSecurity(1, pid, "陌生密钥 " + Identity.pretty(pid) + " 来连，已拒绝");
                throw new IOException("unknown key");
            }
            l.handshake(me, myName, Crypto.b64(fr.ed), Crypto.b64(fr.x), false, null);
            l.disarmHandshakeTimeout();
            register(pid, l, false);
        } catch (SecureLink.KeyMismatch km) {
            close(l); keyChanged(pid, km);
        } catch (Exception e) {
            if (l != null) close(l); else try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] d = Arrays.copyOf(buf, p.getLength());
                if (d.length > 2 && d[0] == 'M') media(d, (InetSocketAddress) p.getSocketAddress());
                else {
                    String line = new String(d, StandardCharsets.UTF_8).trim();
                    if (line.startsWith("SSCK1 ")) knock(line);
                }
            } catch (Exception e) { if (udp.isClosed()) return; }
        }
    }

    /** A directory knock; a fourth word names a friend who dials us, which we answer. */
    private void knock(String line) {
        Consumer<String> k = srvKnock;
        if (k != null) k.accept(line);
        String[] a = line.split(" ");
        BiConsumer<String, Boolean> ack = dialAckSend;
        if (a.length >= 4 && ack != null) ack.accept(a[3], book.get(a[3]) != null);
    }

    private void media(byte[] d, InetSocketAddress from) {
        int n = d[1] & 0xFF;
        if (d.length < 2 + n) return;
        String fid = new String(d, 2, n, StandardCharsets.US_ASCII);
        if (book.get(fid) == null) return;
        udpPeer.put(fid, from);
        udpHeard.put(fid, System.currentTimeMillis());
        BiConsumer<String, byte[]> s = onMedia;
        if (s != null) s.accept(fid, Arrays.copyOfRange(d, 2 + n, d.length));
    }

    /** Heartbeats, stuck-queue checks and reconnects, every 15 s. */
    private void keepLoop() {
        for (;;) {
            for (FriendBook.Friend f : book.all()) {
                SecureLink l = links.get(f.id);
                if (l == null) { connect(f.id); continue; }
                try { l.sendKeep(); } catch (IOException ignored) {}
                if (l.diagStall() == null) { stalls.remove(f.id); continue; }
                if (stalls.merge(f.id, 1, Integer::sum) < 2) continue;
                stalls.remove(f.id);
                Consumer<String> z = onSendQZombie;
                if (z != null) z.accept(f.id);
                close(l);
            }
            try { Thread.sleep(KEEP_MS); } catch (InterruptedException e) { return; }
        }
    }

    private static void close(SecureLink l) { if (l != null) try { l.close(); } catch (IOException ignored) {} }

    private static void daemon(String name, Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); t.start(); }

    /** An accepted socket whose first frame, already read, is read again by whoever takes it. */
    private static final class Replay extends Socket {
        private final Socket s;
        private final InputStream in;
        Replay(Socket s, byte[] head) throws IOException { this.s = s; this.in = new SequenceInputStream(new ByteArrayInputStream(head), s.getInputStream()); }
        @Override public InputStream getInputStream() { return in; }
        @Override public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override public int getPort() { return s.getPort(); }
        @Override public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
        @Override public void setSoTimeout(int ms) throws SocketException { s.setSoTimeout(ms); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public synchronized void close() throws IOException { s.close(); }
    }
}
