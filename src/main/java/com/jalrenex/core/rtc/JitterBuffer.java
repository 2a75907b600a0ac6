/*
 * Reorders timestamped audio frames and releases the next 20 ms frame from poll once its playout
 * time has passed, giving silence for frames that never arrived. put turns arrival jitter into an
 * adaptive delay target that poll adds to each due time, and both run under the object lock.
 */
package com.jalrenex.core.rtc;

import java.util.TreeMap;

public final class JitterBuffer {

  public static final int FRAME_MS = 20;
  public static final int MIN_TARGET_MS = 60;
  public static final int MAX_TARGET_MS = 200;

  public static final byte[] SILENCE = new byte[320];

  public static final class Out {
    public final boolean gap;
    public final long ts;
    public final byte[] payload;
    Out(boolean gap, long ts, byte[] payload) { this.gap = gap; this.ts = ts; this.payload = payload; }
  }

  private static final class Slot {
    final long ts; final byte[] payload;
    Slot(long ts, byte[] p) { this.ts = ts; this.payload = p; }
  }

  private final TreeMap<Long, Slot> buf = new TreeMap<>();
  private long nextTs = -1;
  private long jitterEma = 0;
  private long lastArrival = -1;
  private long expectedGap = FRAME_MS * 1000L;
  private int targetMs = MIN_TARGET_MS;

  public synchronized void put(long ts, byte[] payload, long arrivalMs) {
    if (nextTs >= 0 && ts < nextTs) return;
    if (lastArrival >= 0) {
      long dev = (arrivalMs - lastArrival) * 1000L - expectedGap;
      if (dev < 0) dev = -dev;
      jitterEma = jitterEma - (jitterEma >> 3) + (dev >> 3);
      // Timestamps and the jitter average are in microseconds (poll turns nextTs into ms with
      // /1000). The average is smoothed with weight 1/8, and >>10 scales it to about milliseconds:
      // 20480 gives 60+3*20 = 120 ms, clamped to 60..200.
      int t = (int) (MIN_TARGET_MS + 3 * (jitterEma >> 10));
      if (t > MAX_TARGET_MS) t = MAX_TARGET_MS;
      if (t < MIN_TARGET_MS) t = MIN_TARGET_MS;
      targetMs = t;
    } else if (nextTs < 0) expectedGap = FRAME_MS * 1000L;
    lastArrival = arrivalMs;
    if (nextTs < 0) nextTs = ts;
    buf.put(ts, new Slot(ts, payload));
  }

  public synchronized Out poll(long sentStampMs, long sendAnchorMs) {
    if (nextTs < 0 || buf.isEmpty()) return null;
    long dueMs = sendAnchorMs + nextTs / 1000 + targetMs;
    if (sentStampMs < dueMs) return null;
    Slot s = buf.remove(nextTs);
    boolean gap = (s == null);
    // A missing slot yields SILENCE and also discards any entries at or before nextTs.
    if (gap) buf.headMap(nextTs, true).clear();
    Out o = new Out(gap, nextTs, gap ? SILENCE : s.payload);
    nextTs += FRAME_MS * 1000L;
    return o;
  }

  public synchronized int targetMs() { return targetMs; }
  public synchronized int sizeFrames() { return buf.size(); }
}
