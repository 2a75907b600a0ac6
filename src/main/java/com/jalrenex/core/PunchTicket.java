/*
 * Creates, parses and checks two kinds of signed byte records. A ticket names a target id, the
 * signer's id, an address string, a millisecond timestamp and a random nonce. A peek attestation
 * holds similar fields under its own magic string. Each record is a body followed by a 64-byte
 * signature made over that body with the identity's ed private key. parse() only splits and
 * decodes, so a caller must check signedAs() with the sender's key before relying on the fields.
 */
package com.jalrenex.core;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Arrays;

/**
 * 签名的打洞券：目标 id、来源 id、地址、时间戳与随机数，末尾附 64 字节签名。
 * 另有 peek 证明（attest / peekVerify）。
 */
public final class PunchTicket {
    public static final String MAGIC = "SSC-PTCH-v1";
    public static final String PEEK = "SSC-PEEK-v1";
    public final String toId, fromId, addrs;
    public final long ts;
    public final byte[] nonce;
    /**
     * body keeps the exact signed bytes, so bytes() and signedAs() work on what was signed and not
     * on a re-encoding of the fields.
     */
    private final byte[] body, sig;

    private PunchTicket(String toId, String fromId, String addrs, long ts, byte[] nonce, byte[] body, byte[] sig) {
        this.toId = toId;
        this.fromId = fromId;
        this.addrs = addrs;
        this.ts = ts;
        this.nonce = nonce;
        this.body = body;
        this.sig = sig;
    }

    /** 用本人私钥签发一张发往 toId 的券。 */
    public static PunchTicket make(Identity me, String toId, String addrs) throws GeneralSecurityException, IOException {
        byte[] nonce = Crypto.rnd(12);
        long ts = System.currentTimeMillis();
        // A version byte of 1 and the magic come first, then the fields in the order parse() reads
        // them.
        byte[] b = Crypto.cat(Bin.u8(1), Bin.str(MAGIC), Bin.str(toId), Bin.str(me.id()), Bin.str(addrs), Bin.u64(ts),
                Bin.bytes(nonce));
        return new PunchTicket(toId, me.id(), addrs, ts, nonce, b, Crypto.sign(b, me.ed.getPrivate()));
    }

    /** 只解析，不验签；验签见 signedAs。 */
    public static PunchTicket parse(byte[] v) {
        try {
            // Accepts 88 to 2048 bytes; the last 64 are the signature, so the body is at least 24
            // bytes.
            if (v == null || v.length < 88 || v.length > 2048) return null;
            byte[] b = Arrays.copyOfRange(v, 0, v.length - 64), s = Arrays.copyOfRange(v, v.length - 64, v.length);
            Bin.R r = new Bin.R(b);
            if (r.u8() != 1 || !MAGIC.equals(r.str())) return null;
            String toId = r.str(), fromId = r.str(), addrs = r.str();
            long ts = r.u64();
            byte[] nonce = r.bytes();
            // Rejects empty ids and nonces outside 8..32 bytes; addrs may be empty here.
            if (toId.isEmpty() || fromId.isEmpty() || nonce.length < 8 || nonce.length > 32) return null;
            return new PunchTicket(toId, fromId, addrs, ts, nonce, b, s);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean signedAs(PublicKey edPub) {
        try {
            // Returns false instead of throwing, also when verification itself raises an
            // exception.
            return sig.length == 64 && Crypto.verify(body, sig, edPub);
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] bytes() {
        return Crypto.cat(body, sig);
    }

    /** 签名的 peek 证明：toId、addrs、本人 id、时间戳与 8 字节随机数，末尾附签名。 */
    public static byte[] attest(Identity me, String toId, String addrs) throws GeneralSecurityException, IOException {
        // The field order differs from a ticket, with addrs before the signer id, and the 8 random
        // bytes are appended without a length prefix; they are signed but peekVerify doesn't read
        // them.
        byte[] b = Crypto.cat(Bin.u8(1), Bin.str(PEEK), Bin.str(toId), Bin.str(addrs), Bin.str(me.id()), Bin.u64(System.currentTimeMillis()),
                Crypto.rnd(8));
        return Crypto.cat(b, Crypto.sign(b, me.ed.getPrivate()));
    }

    /** 验签并返回 {toId, addrs, fromId, ts}；格式错误或验签失败返回 null。 */
    public static String[] peekVerify(byte[] v, PublicKey edPub) {
        try {
            // Uses a tighter 512-byte cap than parse().
            if (v == null || v.length < 88 || v.length > 512) return null;
            byte[] b = Arrays.copyOfRange(v, 0, v.length - 64), s = Arrays.copyOfRange(v, v.length - 64, v.length);
            Bin.R r = new Bin.R(b);
            if (r.u8() != 1 || !PEEK.equals(r.str())) return null;
            String toId = r.str(), addrs = r.str(), fromId = r.str();
            long ts = r.u64();
            // Unlike parse(), an empty addrs is rejected here, and the signature is checked in the
            // same step.
            if (toId.isEmpty() || addrs.isEmpty() || fromId.isEmpty() || !Crypto.verify(b, s, edPub)) return null;
            // The timestamp is returned as a decimal string in the fourth slot.
            return new String[] { toId, addrs, fromId, String.valueOf(ts) };
        } catch (Exception e) {
            return null;
        }
    }
}
