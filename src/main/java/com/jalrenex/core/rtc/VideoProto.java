package com.jalrenex.core.rtc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class VideoProto {

  public static final byte KIND_DATA = 2;   // 분할된 영상 조각 ([2][id4][fl1][idx1][data])
  public static final byte KIND_KEYREQ = 3; // 받는 쪽 → 키프레임 요청
  public static final byte KIND_CAM_OFF = 4;// 송신자 → 카메라 꺼짐
  public static final byte KIND_CAM_ON  = 5;// 송신자 → 카메라 복귀(스트리밍 재개)

  public static final int CHUNK = 600;

  public static List<byte[]> pack(int id, byte[] e, boolean key, int chunk) {
    List<byte[]> out = new ArrayList<>();
    int c = Math.max(64, Math.min(chunk, CHUNK));
    int n = Math.max(1, (e.length + c - 1) / c);
    for (int i = 0; i < n; i++) {
      int off = i * c;
      int len = Math.min(c, e.length - off);
      byte[] o = new byte[7 + len];
      o[0] = KIND_DATA;
      o[1] = (byte) (id >>> 24); o[2] = (byte) (id >>> 16);
      o[3] = (byte) (id >>> 8); o[4] = (byte) id;
      int fl = (i == 0 ? 0x80 : 0) | (i == n - 1 ? 0x40 : 0) | (key ? 0x20 : 0);
      o[5] = (byte) fl; o[6] = (byte) i;
      System.arraycopy(e, off, o, 7, len);
      out.add(o);
    }
    return out;
  }

  public static byte[] keyRequest() { return new byte[]{KIND_KEYREQ}; }

  public static byte[] camCtrl(boolean on) { return new byte[]{on ? KIND_CAM_ON : KIND_CAM_OFF}; }

  /** 받는 쪽 — 조각을 재조립(이전 id면 폐기, GOP 참조 보호) + 키프레임 요청 판정. */
  public static final class Feed {
    private int wantId = -1;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private boolean key, wantKeyframe, waitKey;
    private int lostStreak, lastFullId = -1, stale;
    private long lastMs;

    /** 조각 1개 처리. 완성된 프레임이 되면 반환, 아니면 null. */
    public byte[] onData(byte[] v) {
      if (v.length < 7 || v[0] != KIND_DATA) return null;
      long now = System.currentTimeMillis();
      // 2초 넘게 입력이 끊긴 뒤 첫 조각: 키프레임을 요청하고 키프레임까지 대기
      if (lastMs > 0 && now - lastMs > 2000) { lostStreak = Math.max(lostStreak, 3); waitKey = true; }
      lastMs = now;
      int id = ((v[1] & 0xFF) << 24) | ((v[2] & 0xFF) << 16) | ((v[3] & 0xFF) << 8) | (v[4] & 0xFF);
      boolean first = (v[5] & 0x80) != 0, last = (v[5] & 0x40) != 0;
      // 이미 완성한 id 이하의 조각은 조립 중인 id가 아니면 폐기
      if (lastFullId >= 0 && id - lastFullId <= 0 && id != wantId) { stale++; return null; } // 낡은 id
      if (first) {
        if (wantId >= 0 && id != wantId) lostStreak++;  // 이전 조립 중단 = 잘림
        wantId = id; buf.reset(); key = (v[5] & 0x20) != 0;
      } else if (id != wantId) return null;
      buf.write(v, 7, v.length - 7);
      if (!last) return null;
      byte[] full = buf.toByteArray();
      wantId = -1; buf.reset();
      if (lastFullId >= 0 && id != lastFullId + 1 && !key)
        lostStreak += Math.min(3, id - lastFullId - 1);  // 클립 통째 잘림
      lastFullId = id;
      if (key) { lostStreak = 0; waitKey = false; }
      else if (waitKey) return null;                     // 손실 후 키프레임 전까지 폐기(아티팩트 방지)
      return full;
    }

    public boolean takeKeyframeRequest() {
      if (lostStreak >= 3) { lostStreak = 0; return true; }
      return false;
    }

    public boolean isKey() { return key; }
    public int staleDropped() { return stale; }
    public int dropped() { return lostStreak; }

    public void reset() { wantId = -1; buf.reset(); key = false; lostStreak = 0; waitKey = false; lastFullId = -1; }
  }
}
