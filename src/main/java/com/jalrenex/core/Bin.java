/*
 * Big-endian encoders for fixed-width integers and length-prefixed byte strings, with R decoding
 * them in the same order from a byte array through a moving cursor.
 */
package com.jalrenex.core;

import java.nio.charset.StandardCharsets;

/**
 * 轻量二进制读写（大端序）。
 */
public final class Bin {

    /**
     * The cursor p only moves forward; reading past the array raises the array's own index
     * exception, since nothing checks bounds first.
     */
    public static final class R {
        final byte[] a;
        int p;
        public R(byte[] a) { this.a = a; }
        public int off() { return p; }
        public int u8() { return a[p++] & 0xFF; }
        public int u16() { int v = ((a[p] & 0xFF) << 8) | (a[p + 1] & 0xFF); p += 2; return v; }
        /**
         * Returns a long so values above 2^31-1 stay unsigned.
         */
        public long u32() {
            long v = ((a[p] & 0xFFL) << 24) | ((a[p + 1] & 0xFFL) << 16)
                    | ((a[p + 2] & 0xFFL) << 8) | (a[p + 3] & 0xFFL);
            p += 4; return v;
        }
        public long u64() { long v = 0; for (int i = 0; i < 8; i++) v = (v << 8) | (a[p + i] & 0xFFL); p += 8; return v; }
        /**
         * Reads the 16-bit length, then that many bytes; this matches bytes(byte[]) below.
         */
        public byte[] bytes() { int n = u16(); byte[] r = new byte[n]; System.arraycopy(a, p, r, 0, n); p += n; return r; }
        public byte[] fixed(int n) { byte[] r = new byte[n]; System.arraycopy(a, p, r, 0, n); p += n; return r; }
        public String str() { return new String(bytes(), StandardCharsets.UTF_8); }
        public boolean eof() { return p >= a.length; }
    }

    public static byte[] u8(int v) { return new byte[]{(byte) v}; }
    public static byte[] u16(int v) { return new byte[]{(byte) (v >> 8), (byte) v}; }
    public static byte[] u32(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
    public static byte[] u64(long v) {
        byte[] r = new byte[8]; for (int i = 0; i < 8; i++) r[7 - i] = (byte) (v >>> (8 * i)); return r;
    }
    /** 16 位长度前缀字节串。 */
    public static byte[] bytes(byte[] v) { if (v.length > 0xFFFF) throw new IllegalArgumentException("too long"); return Crypto.cat(u16(v.length), v); }
    public static byte[] str(String s) { return bytes(s.getBytes(StandardCharsets.UTF_8)); }
}
