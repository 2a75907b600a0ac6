/*
 * Computes X25519 scalar multiplication with BigInteger arithmetic modulo 2^255-19. publicKey
 * multiplies by base u=9, and agree multiplies by a decoded peer coordinate. Both go through core,
 * which clamps the scalar and runs a Montgomery ladder in projective coordinates.
 */
package com.jalrenex.core;

import java.math.BigInteger;

/** RFC7748 X25519（Montgomery ladder, mod 2^255-19），BigInteger 实现。 */
public final class X25519 {
    private static final BigInteger P = BigInteger.valueOf(2).pow(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final BigInteger U9 = BigInteger.valueOf(9);

    /** 由 32B 私钥得 32B 公钥 */
    public static byte[] publicKey(byte[] priv) { return core(priv, U9); }

    /** ECDH：priv × peerPub -> 32B；结果为无穷远点（如低阶点）时返回 null，由调用方拒绝 */
    public static byte[] agree(byte[] priv, byte[] peerPub) {
        try { return core(priv, decodeU(peerPub)); } catch (ArithmeticException e) { return null; }
    }

    private static BigInteger decodeU(byte[] in) {
        // Reverses the little-endian input into big-endian order. Clearing the top bit of the
        // first byte masks bit 255 before the value is reduced mod P.
        byte[] le = new byte[32];
        for (int i = 0; i < 32; i++) le[i] = in[31 - i];
        le[0] &= 0x7F; return new BigInteger(1, le).mod(P);
    }

    private static byte[] encodeU(BigInteger u) {
        BigInteger v = u.mod(P);
        // toByteArray may add a leading sign byte, and the loop bound of 32 leaves it out while
        // reversing to little-endian.
        byte[] be = v.toByteArray(); byte[] le = new byte[32];
        for (int i = 0; i < be.length && i < 32; i++) le[i] = be[be.length - 1 - i];
        return le;
    }

    private static byte[] core(byte[] k, BigInteger u) {
        if (k.length != 32) throw new IllegalArgumentException("priv must be 32B");
        byte[] e = k.clone();
        // Clamping clears the low three bits and bit 255, and sets bit 254.
        e[0] = (byte)(e[0] & 0xF8); e[31] = (byte)((e[31] & 0x7F) | 0x40);
        byte[] be = new byte[32]; for (int i = 0; i < 32; i++) be[i] = e[31 - i];
        BigInteger x1 = new BigInteger(1, be);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = u, z3 = BigInteger.ONE;
        int swap = 0;
        for (int t = 254; t >= 0; t--) {
            int kt = x1.testBit(t) ? 1 : 0;
            // The swap is applied only when the current bit differs from the previous one, so the
            // pair is swapped back lazily.
            swap ^= kt;
            if (swap == 1) { BigInteger tt = x2; x2 = x3; x3 = tt; tt = z2; z2 = z3; z3 = tt; }
            swap = kt;
            BigInteger A = x2.add(z2).mod(P), AA = A.multiply(A).mod(P);
            BigInteger B = x2.subtract(z2).mod(P), BB = B.multiply(B).mod(P);
            BigInteger E = AA.subtract(BB).mod(P);
            BigInteger C = x3.add(z3).mod(P);
            BigInteger D = x3.subtract(z3).mod(P);
            BigInteger DA = D.multiply(A).mod(P), CB = C.multiply(B).mod(P);
            BigInteger sum = DA.add(CB).mod(P), diff = DA.subtract(CB).mod(P);
            x3 = sum.multiply(sum).mod(P);
            z3 = u.multiply(diff.multiply(diff).mod(P)).mod(P);
            x2 = AA.multiply(BB).mod(P);
            z2 = E.multiply(AA.add(A24.multiply(E).mod(P)).mod(P)).mod(P);
        }
        if (swap == 1) { BigInteger tt = x2; x2 = x3; x3 = tt; tt = z2; z2 = z3; z3 = tt; }
        // If z2 is zero, modInverse throws ArithmeticException, which agree turns into null.
        BigInteger res = x2.multiply(z2.modInverse(P)).mod(P);
        return encodeU(res);
    }

    private X25519() {}
}
