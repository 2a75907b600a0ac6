/*
 * Builds byte arrays in memory, writing numbers big-endian by their low bytes. bytes and str add a
 * 2-byte length prefix, and fixed writes raw data with no prefix.
 */
package com.jalrenex.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 大端、长度前缀的二进制写入器。
 */
final class ByteWriter {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteWriter u8(int v) { out.write(v); return this; }
    ByteWriter u16(int v) { out.write(v >> 8); out.write(v); return this; }
    /**
     * Writes the low 32 bits, so 0x01020304 becomes 01 02 03 04.
     */
    ByteWriter u32(long v) { out.write((int)(v >> 24)); out.write((int)(v >> 16)); out.write((int)(v >> 8)); out.write((int)v); return this; }
    ByteWriter u64(long v) { for (int i = 7; i >= 0; i--) out.write((int)(v >>> (i * 8))); return this; }
    ByteWriter fixed(byte[] b) { out.write(b, 0, b.length); return this; }
    ByteWriter bytes(byte[] b) { u16(b.length); out.write(b, 0, b.length); return this; }
    ByteWriter str(String s) { return bytes(s.getBytes(StandardCharsets.UTF_8)); }
    byte[] toBytes() { return out.toByteArray(); }
}
