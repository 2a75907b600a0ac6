/*
 * This device's long-term identity: an Ed25519 signing pair and an X25519 agreement pair. The id
 * is the hex of the first 16 bytes of SHA-256 over the raw Ed25519 public key. The idfile holds
 * both private keys, encrypted under the master key, so a wrong master key fails to load it.
 */
package com.jalrenex.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

/** 本机身份：Ed25519 签名对 + X25519 协商对。 */
public final class Identity {
    private static final byte[] AAD = "ssc-idfile-v1".getBytes(StandardCharsets.UTF_8);
    public final KeyPair ed, x;
    private final String id;

    private Identity(KeyPair ed, KeyPair x) { this.ed = ed; this.x = x; this.id = idFromEd(edPub()); }

    public static Identity generate() throws GeneralSecurityException { return new Identity(Crypto.genEd(), Crypto.genX()); }

    public String id() { return id; }
    public byte[] edPub() { return Crypto.rawEd(ed.getPublic()); }
    public byte[] xPub() { return Crypto.rawPub(x.getPublic()); }

    public static String idFromEd(byte[] ed) { return Crypto.hex(Arrays.copyOf(Crypto.sha256(ed), 16)); }

    /** The id in groups of four for reading aloud, e.g. "3fa2 91c0 …". */
    public static String pretty(String id) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < id.length(); i += 4) s.append(i == 0 ? "" : " ").append(id, i, Math.min(id.length(), i + 4));
        return s.toString();
    }

    public void save(File f, byte[] master) throws IOException {
        byte[] plain = new ByteWriter().u8(1).bytes(ed.getPrivate().getEncoded()).fixed(edPub()).fixed(x.getPrivate().getEncoded()).toBytes();
        try {
            File tmp = new File(f.getPath() + ".tmp");
            Files.write(tmp.toPath(), Crypto.encrypt(master, plain, AAD));
            if (!tmp.renameTo(f)) throw new IOException("rename " + f);
        } catch (GeneralSecurityException e) { throw new IOException(e); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    public static Identity load(File f, byte[] master) throws IOException {
        try {
            Bin.R r = new Bin.R(Crypto.decrypt(master, Files.readAllBytes(f.toPath()), AAD));
            if (r.u8() != 1) throw new IOException("idfile version");
            PrivateKey edPriv = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(r.bytes()));
            KeyPair ed = new KeyPair(Crypto.importEdPub(r.fixed(32)), edPriv);
            return new Identity(ed, Crypto.xPair(r.fixed(32)));
        } catch (GeneralSecurityException e) { throw new IOException("idfile: wrong key or damaged", e); }
    }

    /** Short code both people compare after pairing: 6 digits from every key and nonce involved. */
    public static String sas(byte[] edA, byte[] edB, byte[] xA, byte[] xB, byte[] nonceI, byte[] nonceR, byte[] qrHash) {
        return digits(Crypto.sha256("SSC-SAS|pair".getBytes(StandardCharsets.UTF_8), edA, edB, xA, xB, nonceI, nonceR, qrHash));
    }

    /** Security code of an established link, from both identity keys and the link's values. */
    public static String sas(byte[] edA, byte[] edB, byte[] cA, byte[] cB) {
        return digits(Crypto.sha256("SSC-SAS|link".getBytes(StandardCharsets.UTF_8), edA, edB, cA, cB));
    }

    private static String digits(byte[] h) {
        long v = ((h[0] & 0xFFL) << 24 | (h[1] & 0xFFL) << 16 | (h[2] & 0xFFL) << 8 | (h[3] & 0xFFL)) % 1_000_000L;
        String s = String.format(Locale.ROOT, "%06d", v);
        return s.substring(0, 3) + " " + s.substring(3);
    }
}
