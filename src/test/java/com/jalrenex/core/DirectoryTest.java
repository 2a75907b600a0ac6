/*
 * Runs DirectoryServer in process and tests Directory.Client against it: login, lookup by id or by
 * name, wait codes, a refused pin, and the wiring that lets SSCNet peers reach each other through
 * the server's knock and dial signals. startServer sets the shared port and pin file that client
 * and wire read, so it must run before either.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ssc.stubs.DirectoryServer;

public class DirectoryTest {
    static DirectoryServer srv;
    public static int port;
    public static File pin;

    /** The stand-in on a free port (TLS on p, UDP on p and p+1), with its fingerprint in a pin file. */
    public static DirectoryServer startServer() throws Exception {
        File d = Files.createTempDirectory("dirsrv").toFile();
        // Tries random ports from 20000 to 49999; a BindException retries, and the 22nd failure (i
        // = 21) is rethrown.
        for (int i = 0; ; i++) {
            int p = 20000 + new java.util.Random().nextInt(30000);
            try {
                DirectoryServer s = new DirectoryServer(p, "127.0.0.1", d);
                s.start();
                port = p;
                pin = new File(d, "dir-127.0.0.1.pin");
                // The client checks the server against this fingerprint, so aWrongPinIsRefused
                // only has to write a different one.
                Files.write(pin.toPath(), s.fingerprint().getBytes());
                return s;
            } catch (java.net.BindException e) { if (i > 20) throw e; }
        }
    }

    @BeforeClass public static void up() throws Exception { srv = startServer(); }
    @AfterClass public static void down() { srv.close(); }

    static Directory.Client client(Identity id, String name, String pass, File pinFile) {
        return new Directory.Client("127.0.0.1", port, id.id(), pass, id, () -> name, pinFile, null, m -> { });
    }

    @Test public void loginLookupAndWaitCode() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        Directory.Client ca = client(a, "Alice", "pa", pin), cb = client(b, "Bob Li", "pb", pin);
        ca.extraSelfAddrs = () -> "10.1.1.1:46811";
        ca.loginNow(); cb.loginNow();
        // The observed endpoint must be on loopback, where the test connects from.
        assertTrue(ca.online && !ca.udpToken.isEmpty() && ca.observedEp.startsWith("127.0.0.1:"));
        assertEquals("10.1.1.1:46811", cb.queryAddress(a.id()));
        assertEquals("Alice", cb.lookup(a.id()).name);
        // A name lookup ignores case: "bob li" finds the user registered as "Bob Li".
        assertEquals(b.id(), ca.lookup("bob li").id);
        assertFalse(ca.lookup("nobody-here").found);

        cb.relayWait("K7M2QX");
        // Directory.urgent is static, so a set wait code is global state that the empty code must
        // clear again.
        assertTrue(Directory.urgent());
        assertEquals("K7M2QX", ca.lookup(b.id()).code);
        cb.relayWait("");
        assertFalse(Directory.urgent());
        ca.stop(); cb.stop();
    }

    @Test public void aWrongPinIsRefused() throws Exception {
        Identity a = Identity.generate();
        File badPin = File.createTempFile("pin", ".pin");
        Files.write(badPin.toPath(), "AA:BB".getBytes());
        assertThrows(IOException.class, () -> client(a, "A", "right", badPin).loginNow());
    }

    /** Joins a peer's SSCNet to its directory client the way SscApp does. */
    static Directory.Client wire(SSCNetTest.Peer p, String addrs, java.util.List<String> knocks) throws Exception {
        Directory.Client c = client(p.id, "n", "pw", pin);
        SSCNet n = p.net;
        c.extraSelfAddrs = () -> addrs;
        c.onPunchGo = n::punchGo;
        // Elements 0 to 2 of the dial record pass through and element 3 is skipped; element 4 is
        // passed only when present, else an empty string.
        c.onDialGo = (id, r) -> n.dialGo(id, r[0], r[1], r[2], r.length > 4 ? r[4] : "");
        c.onDialDead = n::dialDead;
        n.dirSignaling = c; n.dialAckSend = c::sendDialAck; n.dirDialAsk = c::sendDialAsk; n.srvKnock = knocks::add;
        c.loginNow();
        // The UDP poke carries the user and the token from login, so it must follow loginNow.
        n.sendUdpPoke("127.0.0.1", port, "SSCU1 " + c.user + " " + c.udpToken);
        return c;
    }

    @Test public void friendsFindEachOtherThroughTheDirectoryOrAreReported() throws Exception {
        SSCNetTest.Peer a = new SSCNetTest.Peer(), b = new SSCNetTest.Peer(), gone = new SSCNetTest.Peer();
        a.net.start(); b.net.start();
        a.befriend(b, ""); b.befriend(a, ""); a.befriend(gone, "");
        java.util.List<String> knocks = new java.util.concurrent.CopyOnWriteArrayList<>();
        // registered addresses behind a NAT: the host doesn't answer, the port is the real one
        wire(a, "203.0.113.1:" + a.net.port(), knocks);
        wire(b, "203.0.113.1:" + b.net.port(), knocks);
        Thread.sleep(200);
        a.net.connect(b.id.id());
        a.await("link true"); b.await("link true");
        assertTrue(knocks.stream().anyMatch(k -> k.endsWith(" " + a.id.id())));   // b was knocked for a's dial
        a.net.connect(gone.id.id());
        // gone never logged in, so the dial ends with security event 6 for it.
        assertEquals("sec 6 " + gone.id.id(), a.await("sec"));

        SSCNetTest.Peer silent = new SSCNetTest.Peer();       // logged in and poked, but never answers the knock
        silent.net.start();
        a.befriend(silent, "");
        wire(silent, "127.0.0.1:1", knocks);
        // Cleared after wiring so this peer never acks a dial, which must also end in event 6.
        silent.net.dialAckSend = null;
        Thread.sleep(200);
        a.net.connect(silent.id.id());
        assertEquals("sec 6 " + silent.id.id(), a.await("sec"));
    }
}
