/*
 * STAND-IN for SSC's directory server, which this machine lacks: a small working server for tries
 * and tests, not the real one. It speaks the protocol described at the top of
 * src/main/java/com/jalrenex/core/Directory.java: accounts (the first login registers, later ones
 * must give the same password), registered and observed addresses, UDP pokes and knocks, lookups,
 * the pairing relay, and dial and punch forwarding (a dial that the target doesn't acknowledge within
 * 10 s ends in DIALDEAD timeout). Everything is kept in memory.
 *
 * Start:  java stubs/directory/DirectoryServer.java [port=46812] [bind=127.0.0.1] [dataDir=target/dirsrv]
 * On its first start it makes a self-signed certificate with keytool in dataDir and prints its
 * SHA-256 fingerprint: that is what a user enters as the pin.
 */
package ssc.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DirectoryServer {
    static final class Account {
        final String user; final String passHash;
        volatile String name = "", addrs = "", lan = "", observed = "", code = "", token = "";
        volatile Session session;
        volatile InetSocketAddress udp;
        volatile long seen;
        Account(String user, String passHash) { this.user = user; this.passHash = passHash; }
    }

    static final class Session {
        final Socket s; final Account acc;
        Session(Socket s, Account acc) { this.s = s; this.acc = acc; }
        void send(String line) {
            try { synchronized (this) { OutputStream o = s.getOutputStream(); o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); } }
            catch (IOException e) { close(s); }
        }
    }

    static final class Parked {
        final Socket s; final String dialer; final CountDownLatch joined = new CountDownLatch(1);
        Parked(Socket s, String dialer) { this.s = s; this.dialer = dialer; }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Parked> parked = new ConcurrentHashMap<>();
    /** How long a dial waits for the target's DIALACK before the dialer gets DIALDEAD timeout. */
    static final long DIAL_WAIT_MS = 10_000;
    /** Dials asked and not yet answered, "dialer>target". */
    private final java.util.Set<String> asks = ConcurrentHashMap.newKeySet();
    private final SecureRandom rnd = new SecureRandom();
    private final ServerSocket tls;
    private final DatagramSocket udp0, udp1;
    private final String fingerprint;

    public DirectoryServer(int port, String bind, File dataDir) throws Exception {
        File ks = new File(dataDir, "directory.p12");
        if (!ks.exists()) {
            dataDir.mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "dir",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=ssc-directory", "-validity", "3650",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(k.getCertificate("dir").getEncoded()))
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        fingerprint = fp.toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        InetAddress a = InetAddress.getByName(bind);
        tls = c.getServerSocketFactory().createServerSocket(port, 50, a);
        udp0 = new DatagramSocket(new InetSocketAddress(a, port));
        udp1 = new DatagramSocket(new InetSocketAddress(a, port + 1));
    }

    public String fingerprint() { return fingerprint; }

    public void start() {
        daemon(() -> { while (!tls.isClosed()) try { Socket s = tls.accept(); daemon(() -> serve(s)); } catch (IOException e) { return; } });
        daemon(() -> udpLoop(udp0));
        daemon(() -> udpLoop(udp1));
    }

    public void close() { close(tls); udp0.close(); udp1.close(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 46812;
        String bind = args.length > 1 ? args[1] : "127.0.0.1";
        DirectoryServer d = new DirectoryServer(port, bind, new File(args.length > 2 ? args[2] : "target/dirsrv"));
        d.start();
        System.out.println("directory stand-in on " + bind + ":" + port + " (TLS), UDP " + port + " and " + (port + 1));
        System.out.println("certificate SHA-256: " + d.fingerprint());
        Thread.currentThread().join();
    }

    // ---- TLS connections ----

    private void serve(Socket s) {
        try {
            s.setSoTimeout(120000);
            String[] a = readLine(s.getInputStream()).split(" ");
            if (a[0].equals("LOGIN") && a.length >= 4) control(s, a);
            else if (a[0].equals("RELAY") && a.length >= 4) relay(s, a);
            else close(s);
        } catch (Exception e) { close(s); }
    }

    private Account auth(String user, String passB64, boolean register) throws Exception {
        String h = hex(MessageDigest.getInstance("SHA-256").digest((user + "|" + dec(passB64)).getBytes(StandardCharsets.UTF_8)));
        Account acc = register ? accounts.computeIfAbsent(user, u -> new Account(u, h)) : accounts.get(user);
        return acc != null && acc.passHash.equals(h) ? acc : null;
    }

    private void control(Socket s, String[] a) throws Exception {
        Account acc = a[1].matches("[0-9a-f]{8,64}") ? auth(a[1], a[2], true) : null;
        Session me = new Session(s, acc);
        if (acc == null) { me.send("ERR password"); close(s); return; }
        Session old = acc.session;
        if (old != null) close(old.s);
        acc.name = dec(a[3]); acc.observed = ep((InetSocketAddress) s.getRemoteSocketAddress());
        acc.token = hex(bytes(8)); acc.seen = System.currentTimeMillis(); acc.session = me;
        me.send("OK " + acc.token + " " + acc.observed);
        try {
            for (;;) {
                String[] c = readLine(s.getInputStream()).split(" ");
                acc.seen = System.currentTimeMillis();
                me.send(command(acc, c));
            }
        } finally { if (acc.session == me) acc.session = null; close(s); }
    }

    private String command(Account acc, String[] c) {
        switch (c[0]) {
            case "PING": return "PONG";
            case "ADDR":
                acc.addrs = un(c[1]); acc.lan = c.length > 2 ? un(c[2]) : "";
                return "OK";
            case "WAIT": acc.code = un(c[1]); return "OK";
            case "QUERY": {
                Account t = accounts.get(c[1]);
                if (t == null) return "ERR unknown";
                knock(t, null);
                return "OK " + dash(t.addrs);
            }
            case "LOOKUP": {
                String q = dec(c[1]).trim();
                Account t = accounts.get(q.toLowerCase());
                if (t == null) for (Account x : accounts.values())
                    if ((q.length() >= 4 && x.user.startsWith(q.toLowerCase())) || x.name.equalsIgnoreCase(q)) { t = x; break; }
                if (t == null) return "NONE";
                knock(t, null);
                return "OK " + t.user + " " + enc(t.name) + " " + dash(t.observed) + " " + dash(t.lan) + " " + dash(t.code) + " "
                        + (System.currentTimeMillis() - t.seen) / 1000;
            }
            case "DIALASK": {
                Account t = accounts.get(c[1]);
                if (t == null || t.session == null || t.udp == null) {
                    acc.session.send("DIALDEAD " + c[1] + " offline");
                    return "ERR offline";
                }
                String ask = acc.user + ">" + t.user;
                asks.add(ask);
                knock(t, acc.user);
                daemon(() -> {                           // no DIALACK in time: the friend doesn't answer
                    try { Thread.sleep(DIAL_WAIT_MS); } catch (InterruptedException e) { return; }
                    Session a = acc.session;
                    if (asks.remove(ask) && a != null) a.send("DIALDEAD " + t.user + " timeout");
                });
                return "OK";
            }
            case "DIALACK": {
                Account r = accounts.get(c[1]);
                if (r == null || r.session == null || !asks.remove(r.user + ">" + acc.user)) return "ERR noask";
                if ("1".equals(c[2])) {
                    String dialId = hex(bytes(4));
                    r.session.send("DIALGO " + acc.user + " " + route(acc, dialId));
                    acc.session.send("DIALGO " + r.user + " " + route(r, dialId));
                } else r.session.send("DIALDEAD " + acc.user + " refused");
                return "OK";
            }
            case "PUNCH": {
                Account t = accounts.get(c[1]);
                if (t == null || t.session == null) return "ERR offline";
                t.session.send("PUNCHGO " + acc.user + " " + c[2]);
                return "OK";
            }
            default: return "ERR unknown command";
        }
    }

    private static String route(Account x, String dialId) {
        String host = x.observed.isEmpty() ? "-" : x.observed.substring(0, x.observed.lastIndexOf(':'));
        return dash(x.addrs) + " " + (x.udp == null ? "-" : ep(x.udp)) + " " + host + " " + dialId + " " + dash(x.lan);
    }

    /** The pairing relay: the code's waiter joins the dialer that the server invited for it. */
    private void relay(Socket s, String[] a) throws Exception {
        Account acc = auth(a[1], a[2], false);
        String code = a[3];
        Account waiter = null;
        for (Account x : accounts.values()) if (!code.isEmpty() && code.equals(x.code)) waiter = x;
        Session me = new Session(s, acc);
        if (acc == null || waiter == null) { me.send(acc == null ? "ERR password" : "ERR nocode"); close(s); return; }
        if (waiter == acc) {
            Parked p = null;
            for (int i = 0; i < 300 && (p = parked.remove(code)) == null; i++) Thread.sleep(100);
            if (p == null) { me.send("ERR nodialer"); close(s); return; }
            p.joined.countDown();
            new Session(p.s, null).send("OK");
            me.send("OK");
            s.setSoTimeout(0); p.s.setSoTimeout(0);
            Parked q = p;
            daemon(() -> pipe(q.s, s));
            pipe(s, q.s);
            return;
        }
        Session ws = waiter.session;
        if (ws == null) { me.send("ERR offline"); close(s); return; }
        Parked p = new Parked(s, acc.user);
        parked.put(code, p);
        ws.send("INVITE " + acc.user + " " + code);
        if (!p.joined.await(60, TimeUnit.SECONDS) && parked.remove(code, p)) { me.send("ERR timeout"); close(s); }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) { out.write(b, 0, n); out.flush(); }
        } catch (IOException ignored) {
        } finally { close(from); close(to); }
    }

    // ---- UDP ----

    private void udpLoop(DatagramSocket ds) {
        byte[] buf = new byte[1024];
        while (!ds.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                String[] a = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim().split(" ");
                Account acc = a.length >= 3 ? accounts.get(a[1]) : null;
                if (acc == null || acc.token.isEmpty() || !acc.token.equals(a[2])) continue;
                InetSocketAddress src = (InetSocketAddress) p.getSocketAddress();
                if (a[0].equals("SSCU1")) { acc.udp = src; acc.seen = System.currentTimeMillis(); }
                else if (a[0].equals("SSCQ1") && a.length >= 4) {
                    Account t = accounts.get(a[3]);
                    String r = "SSCQR " + a[3] + (t == null || t.udp == null ? " -" : " " + t.udp.getAddress().getHostAddress() + " " + t.udp.getPort());
                    byte[] out = r.getBytes(StandardCharsets.UTF_8);
                    ds.send(new DatagramPacket(out, out.length, src));
                }
            } catch (IOException e) { if (ds.isClosed()) return; }
        }
    }

    /** Tells a user at its poked address that someone looks for it (and who dials, if anyone). */
    private void knock(Account t, String dialer) {
        InetSocketAddress u = t.udp;
        if (u == null) return;
        byte[] b = ("SSCK1 " + t.user + " " + t.token + (dialer == null ? "" : " " + dialer)).getBytes(StandardCharsets.UTF_8);
        try { udp0.send(new DatagramPacket(b, b.length, u)); } catch (IOException ignored) {}
    }

    // ---- helpers ----

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0 || b.size() > 8192) throw new IOException("closed");
            b.write(c);
        }
        return b.toString("UTF-8").trim();
    }

    private byte[] bytes(int n) { byte[] b = new byte[n]; rnd.nextBytes(b); return b; }
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    private static String ep(InetSocketAddress a) { return a.getAddress().getHostAddress() + ":" + a.getPort(); }
    private static String dec(String b64) { return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8); }
    private static String enc(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    private static String un(String s) { return s == null || s.equals("-") ? "" : s; }
    private static String dash(String s) { return s == null || s.isEmpty() ? "-" : s; }
    private static void close(java.io.Closeable c) { try { c.close(); } catch (IOException ignored) {} }
    private static void daemon(Runnable r) { Thread t = new Thread(r, "dirsrv"); t.setDaemon(true); t.start(); }
}
