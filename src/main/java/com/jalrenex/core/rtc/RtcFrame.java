/*
 * Encrypts audio frames with AES-GCM into a datagram laid out as [version][seq, 16 bits][ts, 32
 * bits][8-byte IV][ciphertext plus 16-byte tag], with the 15-byte header authenticated as
 * associated data. open rebuilds that header from the parsed fields, so any change to it fails the
 * tag and returns null. Box wraps open with a 64-entry sliding replay window over the 16-bit
 * sequence.
 */
package com.jalrenex.core.rtc;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class RtcFrame {

  public static final byte VER = 1;
  public static final int OVERHEAD = 1 + 2 + 4 + 8 + 16; // 31
  public static final int TAG_BITS = 128;

  private RtcFrame() {}

  public static byte[] seal(SecretKey k, int seq, long ts, byte[] pcm) {
    try {
      byte[] iv = new byte[8];
      new SecureRandom().nextBytes(iv);
      byte[] hdr = header(seq, ts, iv);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
      c.updateAAD(hdr);
      byte[] ct = c.doFinal(pcm);
      ByteBuffer b = ByteBuffer.allocate(hdr.length + ct.length);
      b.put(VER).putShort((short) seq).putInt((int) ts).put(iv).put(ct);
      return b.array();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public static Frame open(SecretKey k, byte[] dgram) {
    // Requiring OVERHEAD+1 bytes means a frame must carry at least one ciphertext byte to be
    // accepted.
    if (dgram == null || dgram.length < OVERHEAD + 1 || dgram[0] != VER) return null;
    try {
      int seq = ByteBuffer.wrap(dgram, 1, 2).getShort() & 0xFFFF;
      long ts = ByteBuffer.wrap(dgram, 3, 4).getInt() & 0xFFFFFFFFL;
      byte[] iv = new byte[8];
      System.arraycopy(dgram, 7, iv, 0, 8);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
      c.updateAAD(header(seq, ts, iv));
      byte[] pcm = c.doFinal(dgram, OVERHEAD - 16, dgram.length - (OVERHEAD - 16));
      return new Frame(seq, ts, pcm);
    } catch (Exception e) {
      return null;
    }
  }

  private static byte[] header(int seq, long ts, byte[] iv) {
    return ByteBuffer.allocate(OVERHEAD - 16)
        .put(VER).putShort((short) seq).putInt((int) ts).put(iv).array();
  }

  public static final class Frame {
    public final int seq; public final long ts; public final byte[] payload;
    Frame(int seq, long ts, byte[] p) { this.seq = seq; this.ts = ts; this.payload = p; }
  }

  public static final class Box {
    private final SecretKey k;
    private int highest = -1;
    private long seen = 0;
    private static final int WINDOW = 64;
    public Box(SecretKey k) { this.k = k; }

    public Frame onUdp(byte[] dgram) {
      Frame f = RtcFrame.open(k, dgram);
      if (f == null) return null;
      // Only authenticated frames reach acceptSeq, so forged datagrams never move the window.
      return acceptSeq(f.seq) ? f : null;
    }

    boolean acceptSeq(int seq) {
      if (highest < 0) { highest = seq; seen = 1; return true; }
      // Signed wraparound distance between 16-bit sequences: highest 65535 and seq 2 give
      // ((2-65535+32768)&0xFFFF)-32768 = 3.
      int diff = (((seq - highest) + 32768) & 0xFFFF) - 32768;
      if (diff == 0) return false;
      if (diff > 0) {
        // Bit i of seen marks highest-i as received; a jump of 64 or more leaves only the new
        // packet marked.
        seen = (diff >= WINDOW) ? 1 : ((seen << diff) | 1);
        highest = seq;
        return true;
      } else {
        int back = -diff;
        // Packets 64 or more behind, or already marked, are rejected.
        if (back >= WINDOW) return false;
        long bit = 1L << back;
        if ((seen & bit) != 0) return false;
        seen |= bit;
        return true;
      }
    }
  }
}
