/*
 * Runs one authenticated, encrypted session over a TCP socket. A signed plaintext handshake
 * exchanges static and ephemeral X25519 keys, derives two 32-byte direction keys, and checks them
 * with an encrypted ping before the link counts as established. After that, every send method
 * feeds enqueue, and a single daemon writer thread drains the control queue before the data queue,
 * encrypting each frame with a counter-based nonce. Receiving is pulled by the caller through
 * recvFrame, which decrypts with a matching receive counter. handshake must finish before any
 * encrypted frame is sent or read, and close marks the queues dead and wakes blocked senders.
 */
package com.jalrenex.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encrypted SSC session over a plain TCP socket.
 * <pre>
 *   handshake  = [u8 T_HANDSHAKE][str "SSC-1"][edPub32][xPub32][str name]
 *                [ephX32][nonce16][u8 role][bin sig]
 *   sig        = Ed25519( str proto || edPub || xPub || str name || ephX || nonce || u8 role )
 *   transcript = SHA-256( initiatorHandshakeFrame || acceptorHandshakeFrame )
 * </pre>
 * Every frame on the wire is prefixed with its u32 length. After the handshake, frames are
 * encrypted with per-direction keys and a 12-byte nonce built from a frame counter.
 */
public final class SecureLink implements Closeable {
    /**
     * Carried in every handshake body; a peer announcing any other string fails the proto/role
     * check.
     */
    public static final String PROTO = "SSC-1";

    // pre-handshake frame types (type byte of the first frame of every connection)
    public static final byte T_HANDSHAKE = 1;

    /**
     * Called synchronously on the handshake thread. peerId is "peer-rejected" when the peer sent a
     * T_ALERT frame; otherwise it is the id of an unpinned peer, reported with R_UNKNOWN_KEY.
     */
    public interface Alert {
        /** peer sent an unencrypted alert frame, or the peer's key is not pinned */
        void onAlert(int code, String peerId);
    }

    /** raised when the peer's key differs from our pinned one */
    public static class KeyMismatch extends IOException {
        public final String peerId;
        /**
         * The key the peer presented: its Ed25519 key when the Ed pin failed, its X25519 key when
         * the X pin failed.
         */
        public final byte[] presented;
        public KeyMismatch(String peerId, byte[] presented) {
            super("key mismatch for " + peerId);
            this.peerId = peerId;
            this.presented = presented;
        }
    }
    public static final byte T_PAIRING = 2;
    public static final byte T_ALERT = 5;     // pre-handshake reject, unencrypted

    // encrypted control frame types
    public static final byte F_MSG = 1;
    public static final byte F_ACK = 2;
    public static final byte F_TYPING = 3;
    public static final byte F_READ = 4;
    public static final byte F_SYNC = 5;
    public static final byte F_PING = 9;
    public static final byte F_BYE = 10;
    public static final byte F_MSGX = 12;   // {id, seq, body, kind, title, data, ts}
    public static final byte F_FILE = 13;
    public static final byte F_FILER = 14;   // resume request {name, offset}
    public static final byte F_FILED = 15;   // {name, offset, u16 len, chunk bytes}
    public static final byte F_FILEA = 16;   // {name, offset}

    /**
     * 512 MiB, that is 536,870,912 bytes.
     */
    public static final long MAX_FILE = 512L << 20;
    public static final byte F_QRY = 18;     // {peerId}
    public static final byte F_QRYR = 19;    // {peer, addrJson, at}
    public static final byte F_REG = 17;    // {epoch, port, extAddr}
    public static final byte F_LEASE_ACK = 20;
    public static final byte F_PUNCH_NOTE = 21;   // {peerId, addrBytes}
    public static final byte F_PUNCH_FWD = 22;    // {addrBytes, peerId}
    public static final byte F_SASOK = 0x30;
    public static final byte F_CALLD = 0x17;   // call datagram, realtime
    public static final byte F_LANE = 0x18;    // [round][lane k][word i]
    public static final byte F_MUACK = 0x20;

    /**
     * 4,194,304 bytes; readEnc rejects any length prefix outside 1..MAX_FRAME before allocating
     * the buffer.
     */
    private static final int MAX_FRAME      = 4 << 20;    // 4M: ciphertext on the wire
    /**
     * Fits in the u16 length field of F_FILED, whose maximum is 65,535.
     */
    public static final int CHUNK = 60_000;
    /**
     * Prefix of the HKDF info string; the hex transcript hash is appended, which ties the derived
     * keys to the exact handshake frames.
     */
    private static final String KDF_INFO_PREFIX = "SSC-1|tr=";

    /**
     * Set to true only after key confirmation succeeds.
     */
    private final AtomicBoolean established = new AtomicBoolean(false);
    private final Socket sock;
    private final DataInputStream in;
    private final DataOutputStream out;

    // Outgoing frames are queued and written by a single writer thread, which keeps
    // the send counter in step with the order on the wire.
    private static final int TXQ_HIGH_WATER = 1 << 20;
    /**
     * Data frames. Realtime frames are pushed at the head, so the newest realtime frame is written
     * first.
     */
    private final ArrayDeque<byte[]> txq = new ArrayDeque<>();
    private final ArrayDeque<byte[]> ctlTxq = new ArrayDeque<>();  // control frames, written before txq
    /**
     * Plaintext bytes across both queues, guarded by txqLock: added in enqueue, subtracted when
     * the writer takes a frame or purgeRealtime drops one.
     */
    private int txqBytes;
    /**
     * Set by close, closeAfterWrites or a writer failure; after that enqueue refuses frames and
     * waiting senders give up.
     */
    private volatile boolean txqDead;
    private Thread wr;

    /**
     * Assigned in handshake before the confirmation ping is enqueued under txqLock, and the writer
     * reads kSend only after taking a frame under that lock, so it sees the key.
     */
    private byte[] kSend, kRecv;
    /**
     * cSend is advanced only by the writer thread and cRecv only by readEnc. Both start at zero,
     * and each frame steps them once, keeping the two ends of a direction in step.
     */
    private long cSend, cRecv;
    private String peerId;
    private String peerName;
    private byte[] peerEd;

    /**
     * The writer starts at once but parks on the empty queues until handshake enqueues the ping;
     * plaintext handshake frames bypass it and write to the stream directly.
     */
    public SecureLink(Socket sock) throws IOException {
        this.sock = sock;
        sock.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        this.wr = new Thread(this::writeLoop, "ssc-wr"); wr.setDaemon(true); wr.start();
    }

    /**
     * Any failure, such as a socket without an address, yields an empty string.
     */
    public String remoteEp() { try { return sock.getInetAddress().getHostAddress() + ":" + sock.getPort(); } catch (Exception e) { return ""; } }

    /** Send-queue size as reported by android.net.TcpInfo; -1 when unsupported. */
    public int sendQueue() {
        // Reflection keeps this loadable where android.net.TcpInfo does not exist; a missing class
        // or method, or any other failure, returns -1.
        try {
            Class<?> ti = Class.forName("android.net.TcpInfo");
            Object t = ti.getConstructor().newInstance();
            sock.getClass().getMethod("getTcpInfo", ti).invoke(sock, t);
            return (Integer) ti.getMethod("getSendQ").invoke(t);
        } catch (Throwable e) { return -1; }
    }

    /** Bound the pre-handshake reads. */
    public void armHandshakeTimeout(int ms) throws IOException { sock.setSoTimeout(ms); }
    /**
     * Zero restores reads that block with no timeout.
     */
    public void disarmHandshakeTimeout() throws IOException { sock.setSoTimeout(0); }

    /** Diagnostic: non-null when at least 8 KiB is queued for sending. */
    String diagStall() {
        int b = txqBytes;
        // 8 << 10 is 8,192 bytes.
        if (b < 8 << 10) return null;
        Thread w = wr;
        return "bytes=" + b + " pend=" + txq.size() + " wr=" + (w == null ? "-" : w.getState());
    }
    /**
     * Run the handshake synchronously. {@code expectPeerEd}/{@code expectPeerX} are the pinned
     * keys (base64) or null; {@code alert} may be null.
     */
    public boolean handshake(Identity me, String myName, String expectPeerEd, String expectPeerX, boolean asInitiator, Alert alert) throws IOException {
        try {
            // A fresh ephemeral pair and 16-byte nonce per connection feed both the key mix and
            // the HKDF salt.
            KeyPair eph = Crypto.genX();
            byte[] epubRaw = Crypto.rawPub(eph.getPublic());
            byte[] myNonce = Crypto.rnd(16);
            // Same layout the peer rebuilds as peerBody; the role byte is inside the signed body,
            // so it cannot change without breaking the signature.
            byte[] body = Crypto.cat(Bin.str(PROTO), me.edPub(), me.xPub(), Bin.str(myName), epubRaw, myNonce, Bin.u8(asInitiator ? 1 : 0));
            byte[] sig = Crypto.sign(body, me.ed.getPrivate());
            byte[] hsMsg = Crypto.cat(Bin.u8(T_HANDSHAKE), body, Bin.bytes(sig));
            // Written before reading, so both sides can send their first frame at once without
            // waiting for each other.
            writePlain(hsMsg);

            byte[] p = readPlain();
            // Instead of a handshake the peer may send a two-byte alert; its code goes to the
            // callback and the handshake aborts.
            if ((p[0] & 0xff) == T_ALERT) {
                int code = p[1] & 0xff;
                if (alert != null) alert.onAlert(code, "peer-rejected");
                throw new IOException("peer sent alert: " + code);
            }
            Bin.R r = new Bin.R(p);
            if (r.u8() != T_HANDSHAKE) throw new IOException("bad handshake type");
            String pProto = r.str(); byte[] pEd = r.fixed(32), pX = r.fixed(32); String pName = r.str();
            byte[] pEph = r.fixed(32), pNonce = r.fixed(16); int pRole = r.u8(); byte[] pSig = r.bytes();
            boolean iInit = asInitiator;
            // Both sides claimed initiator. Arrays.compare orders the nonces byte by byte as
            // signed values; the side whose nonce is larger re-sends as acceptor, and the other
            // keeps role 1 and reads that re-sent frame. Example: our nonce starting 0x52 against
            // the peer's 0x41 compares greater, so we flip.
            if (pRole == 1 && asInitiator && pProto.equals(PROTO)) {
                // Simultaneous open: the side whose nonce compares larger gives up the initiator role.
                if (Arrays.compare(myNonce, pNonce) > 0) {
                    // we lose: flip and re-send our handshake with role=0
                    iInit = false;
                    // Same ephemeral key and nonce as the first frame; only the role byte changes,
                    // so a new signature is needed.
                    byte[] body2 = Crypto.cat(Bin.str(PROTO), me.edPub(), me.xPub(), Bin.str(myName), epubRaw, myNonce, Bin.u8(0));
                    byte[] sig2 = Crypto.sign(body2, me.ed.getPrivate());
                    byte[] hs2 = Crypto.cat(Bin.u8(T_HANDSHAKE), body2, Bin.bytes(sig2));
                    writePlain(hs2);
                } else {
                    // we stay initiator: read the peer's role=0 handshake
                    byte[] p2 = readPlain();
                    if ((p2[0] & 0xff) == T_ALERT) { int code = p2[1] & 0xff; if (alert != null) alert.onAlert(code, "peer-rejected"); throw new IOException("peer sent alert: " + code); }
                    // The second frame replaces every peer field; its signature is checked below
                    // like the first.
                    r = new Bin.R(p2);
                    if (r.u8() != T_HANDSHAKE) throw new IOException("bad handshake type");
                    pProto = r.str(); pEd = r.fixed(32); pX = r.fixed(32); pName = r.str();
                    pEph = r.fixed(32); pNonce = r.fixed(16); pRole = r.u8(); pSig = r.bytes();
                    iInit = asInitiator;
                }
            } else {
                iInit = asInitiator;
            }
            // Roles must differ: as initiator we require the peer's role 0, as acceptor its role
            // 1.
            if (!pProto.equals(PROTO) || pRole == (iInit ? 1 : 0)) throw new IOException("proto/role");
            byte[] peerBody = Crypto.cat(Bin.str(pProto), pEd, pX, Bin.str(pName), pEph, pNonce, Bin.u8(pRole));
            // safeEd turns a malformed Ed25519 key into an IOException.
            if (!Crypto.verify(peerBody, pSig, safeEd(pEd))) throw new IOException("bad signature on handshake");
            String pid = Identity.idFromEd(pEd);
            // Pins are checked only after the signature passes, so a KeyMismatch reports keys from
            // a handshake signed with pEd.
            if (expectPeerEd != null) {
                if (!Crypto.eq(pEd, Crypto.unb64(expectPeerEd))) {
                    // pinned Ed25519 key differs: reject in plaintext before any keys are derived
                    writePlain(Crypto.cat(Bin.u8(T_ALERT), Bin.u8(R_ED_MISMATCH)));
                    throw new KeyMismatch(pid, pEd);
                }
                // The X25519 pin is only checked when an Ed25519 pin is given.
                if (expectPeerX != null && !Crypto.eq(pX, Crypto.unb64(expectPeerX))) {
                    // pinned X25519 key differs
                    writePlain(Crypto.cat(Bin.u8(T_ALERT), Bin.u8(R_REVOKED)));
                    throw new KeyMismatch(pid, pX);
                }
            } else if (alert != null) {
                alert.onAlert(R_UNKNOWN_KEY, pid);
            }

            // Shared secret: ECDH(staticX,remStaticX) + ECDH(ephX,remStaticX) + ECDH(staticX,remEphX).
            byte[] ss1 = Crypto.ecdh(me.x.getPrivate(), Crypto.importXPub(pX));
            byte[] ss2 = Crypto.ecdh(eph.getPrivate(), Crypto.importXPub(pX));
            byte[] ss3 = Crypto.ecdh(me.x.getPrivate(), Crypto.importXPub(pEph));
            // Both sides must concatenate the same bytes: ECDH(initiator eph, acceptor static),
            // then ECDH(initiator static, acceptor eph), then static-static. The acceptor's ss3
            // equals the initiator's ss2, hence the swapped order.
            byte[] ss = (iInit ? Crypto.cat(ss2, ss3, ss1) : Crypto.cat(ss3, ss2, ss1));
            // transcript = SHA-256(initiatorHsMsg||acceptorHsMsg) over the first handshake frames.
            byte[] transcript = Crypto.sha256(iInit ? new byte[][]{hsMsg, p} : new byte[][]{p, hsMsg});
            // Salt is SHA-256 of the initiator nonce then the acceptor nonce; the 64 output bytes
            // become the two direction keys.
            byte[] keys = Crypto.hkdf(Crypto.sha256(iInit ? new byte[][]{myNonce, pNonce} : new byte[][]{pNonce, myNonce}),
                    ss, KDF_INFO_PREFIX + Crypto.hex(transcript), 64);
            kSend = Arrays.copyOfRange(keys, 0, 32); kRecv = Arrays.copyOfRange(keys, 32, 64);
            // The initiator sends with bytes 0..31 and receives with 32..63; the acceptor takes
            // the mirror, so each kSend equals the peer's kRecv.
            if (!iInit) { byte[] t = kSend; kSend = kRecv; kRecv = t; }  // acceptor: swap

            // key confirmation: first encrypted frame is a ping, on the control queue so that no
            // control frame queued once the link is up (a call signal) is written before it
            sendCtl(Crypto.cat(Bin.u8(F_PING), Bin.str("ok")));
            byte[] first = readEnc();
            if (first[0] != F_PING) throw new IOException("key confirmation failed");
            // Peer fields are stored only after confirmation, so peerId() stays null when the
            // handshake fails.
            peerId = pid; peerEd = pEd; peerName = pName;
            established.set(true);
            return true;
        } catch (GeneralSecurityException e) {
            // Crypto exceptions surface as IOException, the only checked type callers see.
            throw new IOException(e);
        }
    }

    /** Short authentication string, with the argument order fixed by the hex of the two Ed25519 keys. */
    public static String securityCode(byte[] myEd, byte[] peerEd, byte[] c1, byte[] c2) {
        // Both ends must call sas with the same argument order; sorting by key hex gives that, and
        // c1 stays with myEd and c2 with peerEd when the keys are swapped.
        return Crypto.hex(myEd).compareTo(Crypto.hex(peerEd)) < 0
                ? Identity.sas(myEd, peerEd, c1, c2)
                : Identity.sas(peerEd, myEd, c2, c1);
    }

    /** Plain F_MSG frame: id, sequence, body. */
    public static byte[] frameMsg(byte[] id, long msgSeq, String body) {
        // The id gets a length prefix through Bin.bytes; msgSeq is written as u32.
        return Crypto.cat(Bin.u8(F_MSG), Bin.bytes(id), Bin.u32(msgSeq), Bin.str(body));
    }
    public void sendMsg(byte[] id, long msgSeq, String body) throws IOException { send(frameMsg(id, msgSeq, body)); }

    public void sendAck(byte[] id) throws IOException { send(Crypto.cat(Bin.u8(F_ACK), Bin.bytes(id))); }
    public void sendSync(String dataB64, byte[] id, long msgSeq, String extraB64) throws IOException {
        send(Crypto.cat(Bin.u8(F_SYNC), Bin.str(dataB64), Bin.bytes(id), Bin.u32(msgSeq), Bin.str(extraB64)));
    }
    public void sendTyping() throws IOException { send(Bin.u8(F_TYPING)); }
    /** Heartbeat on the control queue. */
    public void sendKeep() throws IOException { sendCtl(Crypto.cat(Bin.u8(F_PING), Bin.str("hb"))); }
    /** Forward a call datagram as a realtime frame. */
    public void sendCallFrame(byte[] dg) throws IOException { enqueue(Crypto.cat(Bin.u8(F_CALLD), Bin.bytes(dg)), true); }
    /**
     * On the control queue, so it goes out ahead of any queued data frames.
     */
    public void sendMuAck() throws IOException { sendCtl(Bin.u8(F_MUACK)); }
    /** One lane's word for one round, on the control queue. */
    public void sendLane(int round, int lane, int word) throws IOException {
        // round is packed as u8, lane and word as u16.
        sendCtl(Crypto.cat(Bin.u8(F_LANE), Bin.u8(round), Bin.u16(lane), Bin.u16(word)));
    }
    /** Control frames skip the high-water wait and are written before queued data frames. */
    private void sendCtl(byte[] plain) throws IOException { enqueue(plain, false, true); }
    public void sendRead(long msgSeq) throws IOException { send(Crypto.cat(Bin.u8(F_READ), Bin.u32(msgSeq))); }
    public void sendLeaseAck(String leaseId) throws IOException { send(Crypto.cat(Bin.u8(F_LEASE_ACK), Bin.str(leaseId == null ? "" : leaseId))); }
    public void sendMsgX(byte[] id, long msgSeq, String body, int kind, String title, String dataB64, long tsSent) throws IOException {
        // kind 6 rides the control queue
        boolean ctl = kind == 6;
        // Null title or data become empty strings, so every field is always present.
        enqueue(Crypto.cat(Bin.u8(F_MSGX), Bin.bytes(id), Bin.u32(msgSeq), Bin.str(body),
                Bin.u8(kind), Bin.str(title == null ? "" : title), Bin.str(dataB64 == null ? "" : dataB64),
                Bin.u32(tsSent)), false, ctl);
    }
    public void sendFileHdr(String name, String mime, String sha256B64, long size, byte[] flags) throws IOException {
        // flags are appended raw, with no length prefix, after the u64 size.
        send(Crypto.cat(Bin.u8(F_FILE), Bin.str(name), Bin.str(mime), Bin.str(sha256B64), Bin.u64(size), flags));
    }
    /** {name, offset} */
    public void sendFileResume(String name, long offset) throws IOException {
        send(Crypto.cat(Bin.u8(F_FILER), Bin.str(name), Bin.u64(offset)));
    }
    /** One file chunk as its own frame. */
    public void sendFileData(String name, long offset, byte[] chunk, int len) throws IOException {
        // Wait (up to 25s) until the send queue holds at most 128 KiB before adding more.
        if (!awaitTxqBelow(128 << 10, 25_000)) throw new IOException("txq clog");
        // Sized for the chunk plus its header.
        ByteArrayOutputStream os = new ByteArrayOutputStream(len + 64);
        // The u16 length field caps len at 65,535; CHUNK is 60,000.
        byte[] hdr = Crypto.cat(Bin.u8(F_FILED), Bin.str(name), Bin.u64(offset), Bin.u16(len));
        os.write(hdr, 0, hdr.length);
        // Only the first len bytes are copied, so the caller may pass a larger reused buffer.
        os.write(chunk, 0, len);
        send(os.toByteArray());
    }
    /**
     * True once queued bytes are at or below limit; false on timeout, interrupt or a dead link. It
     * waits in slices of at most 500 ms because the writer does not notify after taking a frame,
     * so the drain is found by polling.
     */
    private boolean awaitTxqBelow(int limit, long maxMs) {
        synchronized (txqLock) {
            long end = System.currentTimeMillis() + maxMs;
            while (!txqDead && txqBytes > limit) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                // The interrupt flag is restored before giving up.
                try { txqLock.wait(Math.min(left, 500)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
            return !txqDead;
        }
    }
    /** {epoch, port, extAddr} */
    public void sendReg(long epoch, int port, String extAddr) throws IOException { send(Crypto.cat(Bin.u8(F_REG), Bin.u32(epoch), Bin.u16(port), Bin.str(extAddr == null ? "" : extAddr))); }
    /** {peerId} */
    public void sendQry(String pid) throws IOException { send(Crypto.cat(Bin.u8(F_QRY), Bin.str(pid))); }
    /** {peerId, addrBytes} */
    public void sendPunchNote(String initPeerId, byte[] initAddrBytes) throws IOException { send(Crypto.cat(Bin.u8(F_PUNCH_NOTE), Bin.str(initPeerId), Bin.bytes(initAddrBytes))); }
    /** {addrBytes, peerId} */
    public void sendPunchFwd(byte[] targetAddrBytes, String initiatorId) throws IOException { send(Crypto.cat(Bin.u8(F_PUNCH_FWD), Bin.bytes(targetAddrBytes), Bin.str(initiatorId))); }
    /** {peer, addrJson, at} */
    public void sendQryR(String peer, String addrJson, long at) throws IOException { send(Crypto.cat(Bin.u8(F_QRYR), Bin.str(peer), Bin.str(addrJson), Bin.u32(at))); }
    /**
     * Unlike remoteEp, this throws if the socket has no address.
     */
    public String remoteHost() { return sock.getInetAddress().getHostAddress(); }
    public void sendFileAck(String name, long meta) throws IOException { send(Crypto.cat(Bin.u8(F_FILEA), Bin.str(name), Bin.u64(meta))); }

    /** Blocking; returns the next decrypted frame or throws IOException. */
    public byte[] recvFrame() throws IOException { return readEnc(); }

    /** Realtime frames go to the head of the data queue and are dropped once more than
     *  TXQ_RT_CAP bytes of them are waiting. */
    private static final int TXQ_RT_CAP = 48 << 10;
    /**
     * Bytes of queued F_CALLD frames, guarded by txqLock.
     */
    private int rtBytes;
    private void enqueue(byte[] plain, boolean realtime) throws IOException { enqueue(plain, realtime, false); }
    private void enqueue(byte[] plain, boolean realtime, boolean ctl) throws IOException {
        // Ordinary frames wait (up to 60s) while the queue is above the high-water mark.
        long tmo = System.currentTimeMillis() + 60000;
        synchronized (txqLock) {
            // Realtime and control frames skip this wait. Ordinary frames poll every 100 ms and
            // fail with "txq slow" after 60 s. Example: with 1,048,577 bytes queued, a message
            // blocks until the writer drains to 1,048,576 or less.
            while (!realtime && !ctl && txqBytes > TXQ_HIGH_WATER && !txqDead) {
                try { txqLock.wait(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
                if (System.currentTimeMillis() > tmo) throw new IOException("txq slow");
            }
            if (txqDead) throw new IOException("link closed");
            // Checked before adding, so one frame may push rtBytes past 49,152; only the realtime
            // frames after it are dropped.
            if (realtime && rtBytes > TXQ_RT_CAP) throw new IOException("rt-drop");
            if (ctl) ctlTxq.add(plain); else if (realtime) txq.addFirst(plain); else txq.add(plain);
            // Wakes the writer parked on an empty queue.
            txqBytes += plain.length; if (realtime) rtBytes += plain.length; txqLock.notifyAll();
        }
    }
    boolean isClosed() { return txqDead; }
    // Number of frames decrypted so far.
    private volatile long rxFrames;
    /**
     * Read without the lock; a diagnostic snapshot.
     */
    long rxFrameCount() { return rxFrames; }
    int txqBytesNow() { return txqBytes; }

    /** Drop queued F_CALLD frames that have not been written yet. */
    void purgeRealtime() {
        synchronized (txqLock) {
            Iterator<byte[]> it = txq.iterator();
            // Only the data queue is scanned; the first byte of each plaintext frame is its type.
            while (it.hasNext()) { byte[] x = it.next(); if (x.length > 0 && x[0] == F_CALLD) { it.remove(); txqBytes -= x.length; rtBytes -= x.length; } }
            txqLock.notifyAll();
        }
    }
    private void send(byte[] plain) throws IOException { enqueue(plain, false); }

    /** Single writer: takes control frames first, then data frames, and encrypts each
     *  with the next send counter. */
    private void writeLoop() {
        try {
            for (;;) {
                byte[] f;
                synchronized (txqLock) {
                    while (txq.isEmpty() && ctlTxq.isEmpty() && !txqDead) txqLock.wait();
                    // Reached only once the link is dead and both queues have drained, so frames
                    // queued before close are still attempted; after closeAfterWrites they are
                    // written, and the socket is closed here.
                    if (txq.isEmpty() && ctlTxq.isEmpty()) { sock.close(); return; }
                    // Control frames always go first.
                    f = ctlTxq.isEmpty() ? txq.poll() : ctlTxq.poll();
                    txqBytes -= f.length;
                    // Only F_CALLD frames count toward rtBytes, matching what enqueue adds for
                    // realtime frames.
                    if (f.length > 0 && f[0] == F_CALLD) rtBytes -= f.length;
                }
                // Encryption and the write happen outside the lock so senders are not held up by
                // socket I/O; the counter steps once per frame, in wire order.
                byte[] ct = Crypto.encryptAt(kSend, iv(cSend++), f, null);
                // u32 length, then ciphertext, flushed per frame.
                out.writeInt(ct.length); out.write(ct); out.flush();
            }
        } catch (Exception e) {
            // Mark the link dead and wake any waiting senders.
            txqDead = true;
            // Waiters in enqueue and awaitTxqBelow wake up and see txqDead.
            synchronized (txqLock) { txqLock.notifyAll(); }
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    private byte[] readEnc() throws IOException {
        int len = in.readInt();
        // A prefix of 0 or of 4,194,305 is rejected here before any allocation.
        if (len <= 0 || len > MAX_FRAME) throw new IOException("bad frame len " + len);
        byte[] ct = new byte[len]; in.readFully(ct);
        try {
            // The counter advances even when authentication fails.
            byte[] f = Crypto.decryptAt(kRecv, iv(cRecv++), ct, null);
            // Written only by the reading thread; volatile lets other threads read it.
            rxFrames++;
            return f;
        }
        catch (GeneralSecurityException e) { throw new IOException("frame auth failed", e); }
    }
    /**
     * Four zero bytes, then the counter big-endian in the last eight: counter 1 sets only byte 11
     * to 1; counter 256 sets byte 10 to 1 and byte 11 to 0.
     */
    private static byte[] iv(long c) { byte[] iv = new byte[12]; for (int i = 0; i < 8; i++) iv[11 - i] = (byte) (c >>> (8 * i)); return iv; }

    /** Plain (unencrypted) frames, used for the handshake and alerts. */
    public void writePlain(byte[] p) throws IOException { out.writeInt(p.length); out.write(p); out.flush(); }
    /**
     * Plain frames must be 1..1,048,576 bytes long.
     */
    public byte[] readPlain() throws IOException { int len = in.readInt(); if (len <= 0 || len > (1 << 20)) throw new IOException("bad ctl len"); byte[] p = new byte[len]; in.readFully(p); return p; }

    public String peerId() { return peerId; }
    public String peerName() { return peerName; }
    public byte[] peerEd() { return peerEd; }
    public boolean established() { return established.get(); }

    /**
     * txqDead is set before the wakeup so woken senders see it; closing the socket makes a blocked
     * read and the writer's next write fail.
     */
    @Override public void close() throws IOException {
        txqDead = true;
        synchronized (txqLock) { txqLock.notifyAll(); }  // parked writers -> "link closed"
        sock.close();
    }
    /** Like close, but the frames already queued are written first and the writer closes the socket. */
    void closeAfterWrites() {
        txqDead = true;
        synchronized (txqLock) { txqLock.notifyAll(); }
    }
    /**
     * Field initializers run before the constructor body, so this lock exists before the writer
     * thread starts, though it is declared last.
     */
    private final Object txqLock = new Object();
    private static PublicKey safeEd(byte[] raw) throws IOException { try { return Crypto.importEdPub(raw); } catch (GeneralSecurityException e) { throw new IOException(e); } }

    // ALERT reason codes (1 byte after T_ALERT).
    public static final int R_ED_MISMATCH = 1;   // peer's long-term id key differs from pinned
    public static final int R_UNKNOWN_KEY = 2;   // no pin for peer (reported through Alert)
    public static final int R_REVOKED    = 3;   // peer's X25519 key differs from pinned
}
