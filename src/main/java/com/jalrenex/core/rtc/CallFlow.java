package com.jalrenex.core.rtc;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class CallFlow {

  public interface Sink {
    void sendMsg(String type, String callId);
    void onCallEvent(S st, String peer, Why why);
  }

  public enum S { IDLE, OUT_GOING, INCOMING, CONNECTING, ACTIVE, ENDED }
  public enum Why {NONE, HANGUP, REJECTED, BUSY, NO_ANSWER, MISSED, LOST, DUP, CANCEL}
  public static final long DIAL_TIMEOUT_MS = 15_000;
  public static final long RING_TIMEOUT_MS  = 18_000;
  public static final long LINK_TIMEOUT_MS  = 15_000;

  private final String myId;
  private final Sink sink;
  public S state = S.IDLE;
  public long callId;
  public Why why = Why.NONE;
  public String peer = "";
  private long lastEvtMs;
  private final Deque<Long> endedIds = new ArrayDeque<>();
  private final Set<Long> endedSet = new HashSet<>();

  public CallFlow(String myId, Sink sink) { this.myId = myId; this.sink = sink; }

  public boolean dial(String peerId, long cid, long now) {
    if (state == S.ENDED) { state = S.IDLE; why = Why.NONE; }
    if (state != S.IDLE) { sink.onCallEvent(state, peer, Why.DUP); return false; }
    begin(S.OUT_GOING, peerId, cid, now);
    sink.sendMsg("INVITE", String.valueOf(cid));
    return true;
  }

  public void accept(long now) {
    if (state != S.INCOMING) return;
    state = S.CONNECTING; lastEvtMs = now;
    sink.onCallEvent(state, peer, Why.NONE);
    sink.sendMsg("ACCEPT", String.valueOf(callId));
  }

  public void reject(long now) {
    if (state != S.INCOMING) return;
    finish(S.ENDED, Why.REJECTED, now);
    sink.sendMsg("REJECT", String.valueOf(callId));
  }

  public void hangup(long now) {
    if (state == S.IDLE || state == S.ENDED) return;
    String t = (state == S.OUT_GOING || state == S.CONNECTING) ? "CANCEL" : "HANGUP";
    finish(S.ENDED, Why.HANGUP, now);
    sink.sendMsg(t, String.valueOf(callId));
  }

  public void holeOk(long now) {
    if (state != S.CONNECTING) return;
    state = S.ACTIVE; lastEvtMs = now;
    sink.onCallEvent(state, peer, Why.NONE);
  }

  public void linkLost(long now) {
    if (state == S.ACTIVE || state == S.CONNECTING) finish(S.ENDED, Why.LOST, now);
  }

  public void tick(long now) {
    if (state == S.CONNECTING && now - lastEvtMs > LINK_TIMEOUT_MS) finish(S.ENDED, Why.LOST, now);
    else if (state == S.OUT_GOING && now - lastEvtMs > DIAL_TIMEOUT_MS) { finish(S.ENDED, Why.NO_ANSWER, now); sink.sendMsg("CANCEL", String.valueOf(callId)); }
    else if (state == S.INCOMING && now - lastEvtMs > RING_TIMEOUT_MS)  { finish(S.ENDED, Why.MISSED, now); sink.sendMsg("REJECT", String.valueOf(callId)); }
  }

  public void onMsg(String type, long cid, String from, long now) {
    if (endedSet.contains(cid) || (state == S.ENDED && cid == callId)) return;
    switch (type) {
      case "INVITE" -> {
        if (state == S.IDLE || state == S.ENDED) begin(S.INCOMING, from, cid, now);
        else if (cid == callId) {
          // repeated invite for the current call: ignore
        } else if (state == S.OUT_GOING && from.equals(peer) && from.compareTo(myId) < 0) { sink.sendMsg("BUSY", String.valueOf(callId)); begin(S.INCOMING, from, cid, now); }
        else sink.sendMsg("BUSY", String.valueOf(cid));
      }
      case "ACCEPT" -> {
        if (state == S.OUT_GOING && cid == callId) { state = S.CONNECTING; lastEvtMs = now; sink.onCallEvent(state, peer, Why.NONE); }
      }
      case "BUSY" -> { if (state == S.OUT_GOING && cid == callId) finish(S.ENDED, Why.BUSY, now); }
      case "REJECT" -> {
        if (cid != callId) return;
        if (state == S.INCOMING) finish(S.ENDED, Why.LOST, now);
        else if (state == S.OUT_GOING || state == S.CONNECTING) finish(S.ENDED, Why.REJECTED, now);
      }
      case "CANCEL" -> { if (cid == callId && (state == S.INCOMING || state == S.OUT_GOING || state == S.CONNECTING)) finish(S.ENDED, Why.CANCEL, now); }
      case "HANGUP" -> { if (cid == callId && state != S.IDLE) finish(S.ENDED, Why.HANGUP, now); }
    }
  }

  public boolean idle() { return state == S.IDLE || state == S.ENDED; }
  public void reset() { if (state == S.ENDED || state == S.IDLE) { state = S.IDLE; why = Why.NONE; peer = null; } }


  private void begin(S s, String p, long c, long now) { state = s; peer = p; callId = c; why = Why.NONE; lastEvtMs = now; sink.onCallEvent(s, p, Why.NONE); }
  private void finish(S s, Why w, long now) { state = s; why = w; lastEvtMs = now; remember(callId); sink.onCallEvent(s, peer, w); }
  private void remember(long c) {
    if (endedSet.add(c)) { endedIds.addLast(c); while (endedIds.size() > 32) endedSet.remove(endedIds.pollFirst()); }
  }
}
