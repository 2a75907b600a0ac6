/*
 * Pairs two devices over one stream. exchange() trades names, edPub and xPub keys and fresh
 * nonces, and uses HMAC tags keyed from the pairing code and QR hash to show that both sides hold
 * the same values. It then derives a sealing key, two directional keys and the SAS string. After
 * the users compare SAS values, confirm() swaps an encrypted HMAC over the SAS and writes the peer
 * into the FriendBook. confirm() needs the keys and peer that exchange() set on the same instance.
 * A static failure counter, shared by every instance, forces a 30-second wait after every fifth
 * failed check.
 */
package com.jalrenex.core;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Pairing handshake. A one-time code or a QR hash is mixed into the MAC key.
 * After exchange() both sides compare the SAS; confirm() swaps the encrypted
 * SAS confirmation and stores the peer as a friend.
 */
public final class Pairing implements Closeable {
    /**
     * Type bytes that start each handshake payload; exchange() and confirm() reject any other
     * leading value with Fail("unexpected").
     */
    public static final byte MSG_REQUEST = 1; // request
    public static final byte MSG_RESPONSE = 2; // response + confirmation proof
    public static final byte MSG_CONFIRM = 3; // initiator confirmation proof
    public static final byte MSG_SAS_OK = 4; // encrypted SAS confirmation

    /**
     * Unchecked, so read() and readEnc() can raise protocol errors as Fail even where only
     * IOException is declared.
     */
    public static class Fail extends RuntimeException {
        Fail(String m) {
            super(m);
        }
    }

    /**
     * Peer data filled either by parseQr() or by the handshake; sas is set only by exchange().
     */
    public static class Pending {
        public String name, id, code, ep;
        public byte[] ed, x;
        public String sas;
    }

    /**
     * Builds "ssc1:" followed by five dot-separated fields in the order parseQr() reads them:
     * edPub, xPub and the UTF-8 name encoded with Crypto.b64, then the code as given, then the
     * endpoint or an empty string when ep is null.
     */
    public static String qrPayload(Identity me, String name, String ep, String code) {
        return "ssc1:" + Crypto.b64(me.edPub()) + "." + Crypto.b64(me.xPub()) + "." + Crypto.b64(name.getBytes(StandardCharsets.UTF_8)) + "."
                + code + "." + (ep != null ? ep : "");
    }

    public static Pending parseQr(String s) throws Fail {
        try {
            // The limit of 5 keeps any dots in the last field, the endpoint, inside p[4] instead
            // of producing more parts.
            String[] p = s.split("\\.", 5);
            if (p.length != 5 || !s.startsWith("ssc1:")) throw new Fail("bad qr");
            Pending r = new Pending();
            // substring(5) removes the five-character "ssc1:" prefix, which the split leaves
            // attached to the first field.
            r.ed = Crypto.unb64(p[0].substring(5));
            r.x = Crypto.unb64(p[1]);
            r.name = new String(Crypto.unb64(p[2]), StandardCharsets.UTF_8);
            r.code = p[3];
            r.ep = p[4];
            r.id = Identity.idFromEd(r.ed);
            return r;
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail("bad qr");
        }
    }

    /** 每累计 5 次校验失败 → 配对前等待 30 秒。 */
    private static final AtomicLong PAIR_FAILS = new AtomicLong();
    /**
     * Wall-clock milliseconds until which pairGate() blocks; volatile so a lock set on one thread
     * is seen by the others.
     */
    private static volatile long pairLockUntil;

    private static void notePairFail() {
        // Only a successful exchange() resets the shared counter, so failures from separate
        // sessions add up toward the lock.
        if (PAIR_FAILS.incrementAndGet() % 5 == 0) {
            pairLockUntil = System.currentTimeMillis() + 30000;
        }
    }

    private static void pairGate() {
        // Sleeps for the rest of the lock, capped at 45 s, and an interrupt just ends the wait;
        // e.g. a lock set 10 s ago gives w = 20000 ms.
        long w = pairLockUntil - System.currentTimeMillis();
        if (w > 0) {
            try {
                Thread.sleep(Math.min(w, 45000));
            } catch (Exception ignored) {
            }
        }
    }

    private final DataInputStream in;
    private final DataOutputStream out;
    private final Identity me;
    private final Supplier<String> epSup;
    private final Closeable closer;
    private final String name;
    private final String code;
    private final byte[] qrHash;
    private final boolean initiator;
    private byte[] nonI, nonR, skey, kSend, kRecv, peerSasMac, mySas;
    /**
     * Per-direction counters that iv() turns into nonces; each is incremented after use, so within
     * one instance no IV repeats under a key.
     */
    private long cSend, cRecv;
    private Pending peer;

    /** Stream-based; close and endpoint come from injected hooks. */
    public Pairing(InputStream in, OutputStream out, Supplier<String> epSup, Closeable closer, Identity me, String name,
                   String code, byte[] qrThumbHash, boolean initiator) {
        this.epSup = epSup;
        this.closer = closer;
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
        this.me = me;
        this.name = name;
        // Trimming and uppercasing mean that stray spaces or letter case in the typed code don't
        // change the derived code key.
        this.code = code == null ? "" : code.trim().toUpperCase();
        // A missing QR hash becomes a fixed 32-byte array, so codeKey() and the REQUEST always
        // carry a value.
        this.qrHash = qrThumbHash == null ? new byte[32] : qrThumbHash;
        this.initiator = initiator;
    }

    public Pairing(Socket s, Identity me, String name, String code, byte[] qrThumbHash, boolean initiator) throws IOException {
        // Reports the remote address as host:port, or an empty string if the lookup throws;
        // confirm() skips storing an empty endpoint.
        this(s.getInputStream(), s.getOutputStream(), () -> {
            try {
                return s.getInetAddress().getHostAddress() + ":" + s.getPort();
            } catch (Exception e) {
                return "";
            }
        }, s, me, name, code, qrThumbHash, initiator);
        // With the 60 s read timeout, a stalled peer ends as an IOException from the stream reads
        // instead of blocking forever.
        s.setTcpNoDelay(true);
        s.setSoTimeout(60000);
    }

    /** Runs the code-MAC handshake, then derives the confirmation keys and the SAS. */
    public Pending exchange() throws IOException, Fail {
        // Waits first if a lockout is active, so a new attempt can't start right after a fifth
        // failure.
        pairGate();
        byte[] codekey, ni, nr, hash;
        if (initiator) {
            nonI = Crypto.rnd(16);
            write(new ByteWriter().u8(MSG_REQUEST).str(name).fixed(me.edPub()).fixed(me.xPub()).bytes(nonI).bytes(qrHash).toBytes());
            Bin.R r = new Bin.R(read());
            if (r.u8() != MSG_RESPONSE) throw new Fail("unexpected");
            readPeer(r);
            nr = r.bytes();
            byte[] tR = r.bytes();
            codekey = codeKey(nonI, nr);
            // The responder's 'B' tag must prove it derived the same code key before the initiator
            // sends its own 'A' tag, so the initiator never proves first.
            if (!Crypto.eq(tR, tag(codekey, 'B', nonI, nr))) {
                notePairFail();
                throw new Fail("配对码错误或通道被干扰");
            }
            write(new ByteWriter().u8(MSG_CONFIRM).bytes(tag(codekey, 'A', nonI, nr)).toBytes());
            ni = nonI;
            hash = qrHash;
        } else {
            Bin.R r = new Bin.R(read());
            if (r.u8() != MSG_REQUEST) throw new Fail("unexpected");
            readPeer(r);
            ni = r.bytes();
            // QR hash as sent by the initiator; used for the SAS
            hash = r.bytes();
            nonR = Crypto.rnd(16);
            // The code key uses this side's qrHash field, while hash keeps the initiator's value
            // for the SAS.
            codekey = codeKey(ni, nonR);
            write(new ByteWriter().u8(MSG_RESPONSE).str(name).fixed(me.edPub()).fixed(me.xPub()).bytes(nonR).bytes(tag(codekey, 'B', ni, nonR))
                    .toBytes());
            Bin.R c = new Bin.R(read());
            if (c.u8() != MSG_CONFIRM) throw new Fail("unexpected");
            // No keys are derived unless the initiator's 'A' tag matches; a mismatch counts toward
            // the lockout.
            if (!Crypto.eq(c.bytes(), tag(codekey, 'A', ni, nonR))) {
                notePairFail();
                throw new Fail("配对码错误/通道被干扰");
            }
            nr = nonR;
        }
        // Both sides now hold the same ni and nr, so seed, skey, kI and kR match; kI protects
        // initiator-to-responder frames and kR the reverse direction.
        byte[] seed = Crypto.sha256(ni, nr);
        skey = Crypto.hkdf(seed, codekey, "pair-seal", 32);
        byte[] kI = Crypto.hkdf(skey, codekey, "pair-kA", 32);
        byte[] kR = Crypto.hkdf(skey, codekey, "pair-kB", 32);
        kSend = initiator ? kI : kR;
        kRecv = initiator ? kR : kI;
        // the key whose hex form sorts lower goes first, so both sides get the same SAS
        boolean lower = Crypto.hex(peer.ed).compareTo(Crypto.hex(me.edPub())) < 0;
        peer.sas = lower ? Identity.sas(peer.ed, me.edPub(), peer.x, me.xPub(), ni, nr, hash) : Identity.sas(me.edPub(), peer.ed, me.xPub(),
                peer.x, ni, nr, hash);
        // The endpoint comes from the transport, not from anything the peer sent.
        peer.ep = epSup.get();
        PAIR_FAILS.set(0);
        return peer;
    }

    /**
     * Reads fields in the order the REQUEST and RESPONSE writers use: name, a 32-byte edPub, then
     * a 32-byte xPub.
     */
    private void readPeer(Bin.R r) {
        peer = new Pending();
        peer.name = r.str();
        peer.ed = r.fixed(32);
        peer.x = r.fixed(32);
        peer.id = Identity.idFromEd(peer.ed);
    }

    /**
     * Valid only after exchange() has returned; before that peer is null.
     */
    public String sas() {
        return peer.sas;
    }

    /** 双方 SAS tag 一致后，才算确认成功；此后写入好友。 */
    public void confirm(FriendBook book) throws IOException, Fail {
        // Both sides compute this from the same skey and SAS, so each expects to receive exactly
        // the tag it sends; a different SAS on the other side yields a different tag.
        byte[] tag = Crypto.hmac(skey, Crypto.cat("SASOK".getBytes(StandardCharsets.UTF_8), peer.sas.getBytes(StandardCharsets.UTF_8)));
        // Each side sends before it reads, so neither waits on the other; each frame uses its own
        // direction's key and counter.
        writeEnc(new ByteWriter().u8(MSG_SAS_OK).bytes(tag).toBytes());
        byte[] pt = readEnc();
        Bin.R r = new Bin.R(pt);
        if (r.u8() != MSG_SAS_OK) throw new Fail("unexpected");
        if (!Crypto.eq(r.bytes(), tag)) throw new Fail("peer SAS mismatch — ABORT");
        // 同 id 不同 edPub → 冒充或历史冲突，不自动覆盖
        FriendBook.Friend old = book.get(peer.id);
        if (old != null && !Crypto.eq(old.ed, peer.ed))
            throw new Fail("ID 相同但公钥不同！这是冒充或历史冲突，请到通讯录核查");
        if (old != null) book.seal(old.id, "REPAIR");
        book.add(peer.id, peer.ed, peer.x, peer.name, true);
        if (peer.ep != null && !peer.ep.isEmpty()) book.setEp(peer.id, peer.ep);
        // Logs QR when no code was entered and CODE otherwise, together with the SAS.
        book.event("PAIR_OK", peer.id, (code.isEmpty() ? "QR" : "CODE") + " sas=" + peer.sas);
    }

    private byte[] codeKey(byte[] ni, byte[] nr) {
        // The salt ties the code key to both nonces and the QR hash, so a tag from one session
        // fails in another session with fresh nonces.
        byte[] salt = Crypto.cat("SSC-code|".getBytes(StandardCharsets.UTF_8), ni, nr, qrHash);
        return Crypto.hkdf(salt, ("CODE:" + code).getBytes(StandardCharsets.UTF_8), "codemac", 32);
    }

    private static byte[] tag(byte[] k, char s, byte[] ni, byte[] nr) {
        // The one-byte role label keeps the 'A' and 'B' tags apart under the same key and nonces.
        return Crypto.hmac(k, Crypto.cat(new byte[] { (byte)s }, ni, nr));
    }

    private void write(byte[] b) throws IOException {
        // A plain frame is a 4-byte big-endian length, then type byte 2, then the payload; the
        // length includes the type byte.
        byte[] f = Crypto.cat(Bin.u8(2), b);
        out.writeInt(f.length);
        out.write(f);
        out.flush();
    }

    private byte[] read() throws IOException {
        int n = in.readInt();
        // Lengths outside 1..65536 are refused before allocation, so a bad length can't force a
        // huge buffer.
        if (n <= 0 || n > 65536) throw new Fail("len");
        byte[] a = new byte[n];
        in.readFully(a);
        if (a[0] != 2) throw new Fail("type");
        return Arrays.copyOfRange(a, 1, n);
    }

    private void writeEnc(byte[] pt) throws IOException {
        try {
            // Encrypted frames carry no type byte; their length covers only the ciphertext.
            byte[] ct = Crypto.encryptAt(kSend, iv(cSend++), pt, null);
            out.writeInt(ct.length);
            out.write(ct);
            out.flush();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] readEnc() throws IOException {
        try {
            int n = in.readInt();
            if (n <= 0 || n > 65536) throw new Fail("帧长非法");
            byte[] ct = new byte[n];
            in.readFully(ct);
            return Crypto.decryptAt(kRecv, iv(cRecv++), ct, null);
        } catch (GeneralSecurityException e) {
            // A failed decryption counts toward the lockout and is reported only as "auth".
            notePairFail();
            throw new Fail("auth");
        }
    }

    private static byte[] iv(long c) {
        byte[] b = new byte[12];
        // Writes the counter big-endian into the last 8 of the 12 bytes and leaves the first 4
        // zero; e.g. c = 258 gives b[10] = 1 and b[11] = 2.
        for (int i = 0; i < 8; i++) b[11 - i] = (byte)(c >>> (8 * i));
        return b;
    }

    @Override public void close() throws IOException {
        // Closes through the injected hook, which for the Socket constructor is the socket itself.
        closer.close();
    }
}
