/*
 * Contract for looking up peer addresses, reporting our own, and requesting hole punches.
 */
package com.jalrenex.core;

public interface Signaling {
    String queryAddress(String peerId);
    void reportAddress(String hint);
    boolean requestHolePunch(String peerId) throws Exception;
    default String selfAddresses() { return ""; }
}
