package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
        for (int i = 0; ; i++) {
            int p = 20000 + new java.util.Random().nextInt(30000);
            try {
                DirectoryServer s = new DirectoryServer(p, "127.0.0.1", d);
                s.start();
                port = p;
                pin = new File(d, "dir-127.0.0.1.pin");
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

    @Test public void loginLookupAndRelayPairing() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        Directory.Client ca = client(a, "Alice", "pa", pin), cb = client(b, "Bob Li", "pb", pin);
        ca.extraSelfAddrs = () -> "10.1.1.1:46811";
        ca.loginNow(); cb.loginNow();
        assertTrue(ca.online && !ca.udpToken.isEmpty() && ca.observedEp.startsWith("127.0.0.1:"));
        assertEquals("10.1.1.1:46811", cb.queryAddress(a.id()));
        assertEquals("Alice", cb.lookup(a.id()).name);
        assertEquals(b.id(), ca.lookup("bob li").id);
        assertFalse(ca.lookup("nobody-here").found);

        CompletableFuture<String> invited = new CompletableFuture<>();
        cb.onRelayInvite = (dialer, code) -> invited.complete(dialer);
        cb.relayWait("K7M2QX");
        assertTrue(Directory.urgent());
        assertEquals("K7M2QX", ca.lookup(b.id()).code);
        CompletableFuture<Pairing.Pending> waiterSide = CompletableFuture.supplyAsync(() -> {
            try {
                assertEquals(a.id(), invited.get(10, TimeUnit.SECONDS));
                Socket s = cb.relayOpen("K7M2QX");
                return new Pairing(s.getInputStream(), s.getOutputStream(), () -> "", s, b, "Bob Li", "K7M2QX", null, false).exchange();
            } catch (Exception e) { throw new RuntimeException(e); } });
        Socket s = ca.relayOpen("K7M2QX");
        Pairing.Pending pa = new Pairing(s.getInputStream(), s.getOutputStream(), () -> "", s, a, "Alice", "K7M2QX", null, true).exchange();
        assertEquals(pa.sas, waiterSide.get(10, TimeUnit.SECONDS).sas);
        assertEquals(b.id(), pa.id);
        cb.relayWait("");
        assertFalse(Directory.urgent());
        ca.stop(); cb.stop();
    }

    @Test public void dialAskBringsBothSidesTheRoute() throws Exception {
        Identity a = Identity.generate(), b = Identity.generate();
        Directory.Client ca = client(a, "A", "pa", pin), cb = client(b, "B", "pb", pin);
        ca.extraSelfAddrs = () -> "10.0.0.1:46811"; cb.extraSelfAddrs = () -> "10.0.0.2:5000";
        ca.loginNow(); cb.loginNow();
        CompletableFuture<String> deadA = new CompletableFuture<>();
        ca.onDialDead = (id, why) -> deadA.complete(id + " " + why);
        assertFalse(ca.sendDialAsk(b.id()));                       // b never poked: unreachable
        assertEquals(b.id() + " offline", deadA.get(5, TimeUnit.SECONDS));

        try (DatagramSocket udpB = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] poke = ("SSCU1 " + b.id() + " " + cb.udpToken).getBytes();
            udpB.send(new DatagramPacket(poke, poke.length, InetAddress.getLoopbackAddress(), port));
            Thread.sleep(200);
            assertArrayEquals(new String[]{"127.0.0.1", String.valueOf(udpB.getLocalPort())}, ca.udpQuery(b.id(), 3000));
            CompletableFuture<String[]> goA = new CompletableFuture<>(), goB = new CompletableFuture<>();
            ca.onDialGo = (id, r) -> goA.complete(new String[]{id, r[0], r[1]});
            cb.onDialGo = (id, r) -> goB.complete(new String[]{id, r[0]});
            assertTrue(ca.sendDialAsk(b.id()));
            udpB.setSoTimeout(5000);
            DatagramPacket k = new DatagramPacket(new byte[256], 256);
            udpB.receive(k);
            String[] knock = new String(k.getData(), 0, k.getLength()).split(" ");
            assertEquals(b.id(), knock[1]);
            assertEquals(cb.udpToken, knock[2]);
            assertEquals(a.id(), knock[3]);
            cb.sendDialAck(a.id(), true);
            assertArrayEquals(new String[]{b.id(), "10.0.0.2:5000", "127.0.0.1:" + udpB.getLocalPort()}, goA.get(5, TimeUnit.SECONDS));
            assertArrayEquals(new String[]{a.id(), "10.0.0.1:46811"}, goB.get(5, TimeUnit.SECONDS));
        }
        ca.stop(); cb.stop();
    }

    @Test public void wrongPasswordAndWrongPinAreRefused() throws Exception {
        Identity a = Identity.generate();
        client(a, "A", "right", pin).loginNow();
        IOException e = assertThrows(IOException.class, () -> client(a, "A", "wrong", pin).loginNow());
        assertTrue(e.getMessage().contains("refused"));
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
        c.onDialGo = (id, r) -> n.dialGo(id, r[0], r[1], r[2], r.length > 4 ? r[4] : "");
        c.onDialDead = n::dialDead;
        n.dirSignaling = c; n.dialAckSend = c::sendDialAck; n.dirDialAsk = c::sendDialAsk; n.srvKnock = knocks::add;
        c.loginNow();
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
        assertEquals("sec 6 " + gone.id.id(), a.await("sec"));
    }
}
