/*
 * The primitives the core is built on: byte helpers, SHA-256, HMAC-SHA-256 and HKDF-SHA-256,
 * AES-256-GCM (with the caller's IV, or with a random IV carried in front of the ciphertext),
 * Ed25519 signatures through the platform provider, and X25519 keys whose agreement runs through
 * the project's own X25519 class.
 */
package com.jalrenex.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 密码学工具：哈希、HKDF、AES-GCM、Ed25519、X25519。 */
public final class Crypto {
    private static final SecureRandom RND = new SecureRandom();
    /** DER prefix of an X.509 SubjectPublicKeyInfo for a raw 32-byte Ed25519 key. */
    private static final byte[] ED_X509 = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private Crypto() {}

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    public static byte[] rnd(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    public static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    public static byte[] unb64(String s) { return Base64.getDecoder().decode(s.trim()); }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    /** Constant-time comparison; null equals nothing. */
    public static boolean eq(byte[] a, byte[] b) { return a != null && b != null && MessageDigest.isEqual(a, b); }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    /** RFC 5869 HKDF-SHA-256; a null salt is 32 zero bytes. */
    public static byte[] hkdf(byte[] salt, byte[] ikm, String info, int len) {
        byte[] prk = hmac(salt == null ? new byte[32] : salt, ikm);
        byte[] inf = info.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        for (int i = 1; out.size() < len; i++) {
            t = hmac(prk, cat(t, inf, new byte[]{(byte) i}));
            out.write(t, 0, t.length);
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    private static Cipher gcm(int mode, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (aad != null) c.updateAAD(aad);
        return c;
    }

    /** AES-256-GCM under the caller's 12-byte IV; the result is the ciphertext with its 16-byte tag. */
    public static byte[] encryptAt(byte[] key, byte[] iv, byte[] plain, byte[] aad) throws GeneralSecurityException {
        return gcm(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(plain);
    }

    public static byte[] decryptAt(byte[] key, byte[] iv, byte[] ct, byte[] aad) throws GeneralSecurityException {
        if (ct.length < 16) throw new AEADBadTagException("shorter than the tag");
        return gcm(Cipher.DECRYPT_MODE, key, iv, aad).doFinal(ct);
    }

    /** AES-256-GCM with a fresh random IV: [iv12][ciphertext+tag]. */
    public static byte[] encrypt(byte[] key, byte[] plain, byte[] aad) throws GeneralSecurityException {
        byte[] iv = rnd(12);
        return cat(iv, encryptAt(key, iv, plain, aad));
    }

    public static byte[] decrypt(byte[] key, byte[] ct, byte[] aad) throws GeneralSecurityException {
        if (ct.length < 28) throw new GeneralSecurityException("short");
        return decryptAt(key, Arrays.copyOfRange(ct, 0, 12), Arrays.copyOfRange(ct, 12, ct.length), aad);
    }

    // ---- Ed25519 ----

    public static KeyPair genEd() throws GeneralSecurityException { return KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }

    public static byte[] sign(byte[] data, PrivateKey k) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(k); s.update(data);
        return s.sign();
    }

    public static boolean verify(byte[] data, byte[] sig, PublicKey k) throws GeneralSecurityException {
        Signature s = Signature.getInstance("Ed25519");
        s.initVerify(k); s.update(data);
        try { return s.verify(sig); } catch (SignatureException e) { return false; }
    }

    public static PublicKey importEdPub(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != 32) throw new GeneralSecurityException("ed key length");
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(cat(ED_X509, raw)));
    }

    /** Raw 32 bytes of an Ed25519 public key (the tail of its X.509 form). */
    public static byte[] rawEd(PublicKey k) {
        byte[] e = k.getEncoded();
        return Arrays.copyOfRange(e, e.length - 32, e.length);
    }

    // ---- X25519 ----

    /** An X25519 key held as its raw 32 bytes (scalar or u-coordinate). */
    static final class XKey implements PublicKey, PrivateKey {
        final byte[] raw;
        XKey(byte[] raw) { this.raw = raw.clone(); }
        @Override public String getAlgorithm() { return "X25519"; }
        @Override public String getFormat() { return "RAW"; }
        @Override public byte[] getEncoded() { return raw.clone(); }
    }

    public static KeyPair genX() { return xPair(rnd(32)); }

    /** Key pair from a raw 32-byte private scalar. */
    public static KeyPair xPair(byte[] priv) { return new KeyPair(new XKey(X25519.publicKey(priv)), new XKey(priv)); }

    public static byte[] rawPub(PublicKey k) { return k.getEncoded(); }

    public static PublicKey importXPub(byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != 32) throw new GeneralSecurityException("x key length");
        return new XKey(raw);
    }

    /** X25519 shared secret; a peer key that gives no point (or all zeros) is refused. */
    public static byte[] ecdh(PrivateKey mine, PublicKey peer) throws GeneralSecurityException {
        byte[] s = X25519.agree(mine.getEncoded(), peer.getEncoded());
        if (s == null || eq(s, new byte[32])) throw new GeneralSecurityException("bad peer key");
        return s;
    }
}
