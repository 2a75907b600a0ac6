/*
 * Drives one call at a time through a signaling state machine. Local actions, link events, tick
 * timeouts and peer messages change state, why, peer and callId. Each transition is reported
 * through Sink.onCallEvent, and outbound messages go through Sink.sendMsg. Ids of calls that
 * reached ENDED are kept in a bounded history so late messages for them are dropped. An ENDED flow
 * stays ended until dial, an incoming INVITE or reset starts it afresh.
 */
package com.jalrenex.core.rtc;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class CallFlow {

  public interface Sink {
    void sendMsg(String type, String callId);
    void onCallEvent(State st, String peer, Why why);
  }

  public enum State { IDLE, OUT_GOING, INCOMING, CONNECTING, ACTIVE, ENDED }
  public enum Why {NONE, HANGUP, REJECTED, BUSY, NO_ANSWER, MISSED, LOST, DUP, CANCEL}
  public static final long DIAL_TIMEOUT_MS = 15_000;
  public static final long RING_TIMEOUT_MS  = 18_000;
  public static final long LINK_TIMEOUT_MS  = 15_000;

  private final String myId;
  private final Sink sink;
  public State state = State.IDLE;
  public long callId;
  public Why why = Why.NONE;
  public String peer = "";
  /**
   * Time of the last transition; tick measures every timeout from it, so accept restarts the clock
   * for CONNECTING.
   */
  private long lastEvtMs;
  private final Deque<Long> endedIds = new ArrayDeque<>();
  private final Set<Long> endedSet = new HashSet<>();

  public CallFlow(String myId, Sink sink) { this.myId = myId; this.sink = sink; }

  public boolean dial(String peerId, long cid, long now) {
    if (state == State.ENDED) { state = State.IDLE; why = Why.NONE; }
    // A call in progress blocks dialing: the caller gets false and a DUP event carrying the
    // current state, and nothing is sent.
    if (state != State.IDLE) { sink.onCallEvent(state, peer, Why.DUP); return false; }
    begin(State.OUT_GOING, peerId, cid, now);
    sink.sendMsg("INVITE", String.valueOf(cid));
    return true;
  }

  public void accept(long now) {
    if (state != State.INCOMING) return;
    state = State.CONNECTING; lastEvtMs = now;
    sink.onCallEvent(state, peer, Why.NONE);
    sink.sendMsg("ACCEPT", String.valueOf(callId));
  }

  public void reject(long now) {
    if (state != State.INCOMING) return;
    finish(State.ENDED, Why.REJECTED, now);
    sink.sendMsg("REJECT", String.valueOf(callId));
  }

  public void hangup(long now) {
    if (state == State.IDLE || state == State.ENDED) return;
    // OUT_GOING and CONNECTING send CANCEL, while INCOMING and ACTIVE send HANGUP; the type is
    // read before finish overwrites state.
    String t = (state == State.OUT_GOING || state == State.CONNECTING) ? "CANCEL" : "HANGUP";
    finish(State.ENDED, Why.HANGUP, now);
    sink.sendMsg(t, String.valueOf(callId));
  }

  public void holeOk(long now) {
    if (state != State.CONNECTING) return;
    state = State.ACTIVE; lastEvtMs = now;
    sink.onCallEvent(state, peer, Why.NONE);
  }

  public void linkLost(long now) {
    if (state == State.ACTIVE || state == State.CONNECTING) finish(State.ENDED, Why.LOST, now);
  }

  public void tick(long now) {
    if (state == State.CONNECTING && now - lastEvtMs > LINK_TIMEOUT_MS) finish(State.ENDED, Why.LOST, now);
    else if (state == State.OUT_GOING && now - lastEvtMs > DIAL_TIMEOUT_MS) { finish(State.ENDED, Why.NO_ANSWER, now); sink.sendMsg("CANCEL", String.valueOf(callId)); }
    else if (state == State.INCOMING && now - lastEvtMs > RING_TIMEOUT_MS)  { finish(State.ENDED, Why.MISSED, now); sink.sendMsg("REJECT", String.valueOf(callId)); }
  }

  public void onMsg(String type, long cid, String from, long now) {
    // Drops messages for any remembered ended call id or for the call just ended, so late replies
    // cannot revive it.
    if (endedSet.contains(cid) || (state == State.ENDED && cid == callId)) return;
    switch (type) {
      case "INVITE" -> {
        // When both sides dial each other at once, the side whose id sorts after the peer's sends
        // BUSY for its own call and becomes callee of the peer's call. The other side answers the
        // crossing invite with BUSY, so the call from the smaller id survives. Any other invite
        // while busy gets BUSY for its own cid.
        if (state == State.IDLE || state == State.ENDED) begin(State.INCOMING, from, cid, now);
        else if (cid == callId) {
          // repeated invite for the current call: ignore
        } else if (state == State.OUT_GOING && from.equals(peer) && from.compareTo(myId) < 0) { sink.sendMsg("BUSY", String.valueOf(callId)); begin(State.INCOMING, from, cid, now); }
        else sink.sendMsg("BUSY", String.valueOf(cid));
      }
      case "ACCEPT" -> {
        if (state == State.OUT_GOING && cid == callId) { state = State.CONNECTING; lastEvtMs = now; sink.onCallEvent(state, peer, Why.NONE); }
      }
      case "BUSY" -> { if (state == State.OUT_GOING && cid == callId) finish(State.ENDED, Why.BUSY, now); }
      case "REJECT" -> {
        if (cid != callId) return;
        // A REJECT while ringing here ends the call as LOST, not REJECTED.
        if (state == State.INCOMING) finish(State.ENDED, Why.LOST, now);
        else if (state == State.OUT_GOING || state == State.CONNECTING) finish(State.ENDED, Why.REJECTED, now);
      }
      case "CANCEL" -> { if (cid == callId && (state == State.INCOMING || state == State.OUT_GOING || state == State.CONNECTING)) finish(State.ENDED, Why.CANCEL, now); }
      case "HANGUP" -> { if (cid == callId && state != State.IDLE) finish(State.ENDED, Why.HANGUP, now); }
    }
  }

  public boolean idle() { return state == State.IDLE || state == State.ENDED; }
  public void reset() { if (state == State.ENDED || state == State.IDLE) { state = State.IDLE; why = Why.NONE; peer = null; } }


  private void begin(State s, String p, long c, long now) { state = s; peer = p; callId = c; why = Why.NONE; lastEvtMs = now; sink.onCallEvent(s, p, Why.NONE); }
  private void finish(State s, Why w, long now) { state = s; why = w; lastEvtMs = now; remember(callId); sink.onCallEvent(s, peer, w); }
  private void remember(long c) {
    // Keeps 32 ids: a duplicate is not re-added, and the 33rd distinct id evicts the oldest from
    // both collections.
    if (endedSet.add(c)) { endedIds.addLast(c); while (endedIds.size() > 32) endedSet.remove(endedIds.pollFirst()); }
  }
}
