/*
 * Client of the directory server, which only helps peers find each other: it never carries chat.
 *
 * Wire protocol. TLS to host:port (46812 by default); UTF-8 lines ending in '\n'; a field that may
 * hold spaces is base64 (b64), an empty field is "-".
 *   control connection, first line   LOGIN <user> <b64 pass> <b64 name>
 *                                    -> OK <udpToken> <observedEp> | ERR <why>
 *   then requests, one answer each   ADDR <addrs>            -> OK      (chat addresses, a,b,c)
 *                                    QUERY <id>              -> OK <addrs> | ERR <why>
 *                                    LOOKUP <b64 query>      -> OK <id> <b64 name> <ep> <lan> <code> <seenAgoSec> | NONE
 *                                    WAIT <code>             -> OK      ("-" withdraws)
 *                                    DIALASK <id>            -> OK | ERR <why>
 *                                    DIALACK <id> <1|0>      -> OK
 *                                    PUNCH <id> <b64 ticket> -> OK | ERR <why>
 *                                    PING                    -> PONG
 *   pushes from the server           INVITE <dialerId> <code>          a dialer came with my wait code
 *                                    DIALGO <otherId> <addrs> <udpEp> <host> <dialId> <lan>
 *                                    DIALDEAD <otherId> <why>          offline, refused, or timeout
 *                                                                      (no DIALACK within 10 s)
 *                                    PUNCHGO <fromId> <b64 ticket>     a PunchTicket for me
 *   relay connection, first line     RELAY <user> <b64 pass> <code>  -> OK, then raw bytes both ways
 *                                    (the waiter of the code and one dialer are piped together)
 * UDP to port and port+1:            SSCU1 <user> <token>              poke: the server keeps the source
 *                                    SSCQ1 <user> <token> <id>  ->  SSCQR <id> <host> <port> | SSCQR <id> -
 * UDP from the server to a poked address, when someone looks the user up or dials them:
 *                                    SSCK1 <user> <token> [<dialerId>]
 */
package com.jalrenex.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** 目录服务器客户端：登录、地址登记、查人、配对中继、牵线拨号。 */
public final class Directory {
    private Directory() {}

    /** Until when some client waits on the server (relay wait, dial in flight). */
    private static volatile long urgentUntil;

    /** True while a client waits for the server, so pokes go out every 4 s. */
    public static boolean urgent() { return System.currentTimeMillis() < urgentUntil; }

    public static final class Result {
        public boolean found;
        public String id = "", name = "", ep = "", lan = "", code = "";
        public long seenAgoSec;
    }

    public static final class Client implements Signaling {
        public final String host, user;
        public final int port;
        private final String pass;
        private final Identity me;
        private final Supplier<String> name;
        private final File pinFile;
        private final Proxy proxy;
        private final Consumer<String> log;

        public volatile boolean online;
        public volatile String observedEp = "", udpToken = "";
        public volatile Consumer<byte[]> onPunchGo;
        public volatile Supplier<String> extraSelfAddrs;
        public volatile BiConsumer<String, String[]> onDialGo;
        public volatile BiConsumer<String, String> onDialDead;
        public volatile BiConsumer<String, String> onRelayInvite;

        private final Object reqLock = new Object();
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        private volatile Socket ctl;
        private volatile Socket relay;
        private volatile String waitCode = "";
        private volatile boolean stopped;
        private Thread keeper;

        /** proxy: null connects directly. */
        public Client(String host, int port, String user, String pass, Identity me, Supplier<String> name, File pinFile,
                      Proxy proxy, Consumer<String> log) {
            this.host = host; this.port = port; this.user = user; this.pass = pass; this.me = me;
            this.name = name; this.pinFile = pinFile; this.proxy = proxy; this.log = log;
        }

        /** Keeps the session up in the background, logging in again after a drop. */
        public synchronized void start() {
            if (keeper != null) return;
            stopped = false;
            keeper = new Thread(() -> {
                long pause = 1000;
                while (!stopped) {
                    try {
                        if (!online) { loginNow(); pause = 1000; }
                        else if (!"PONG".equals(request("PING"))) drop();
                    } catch (Exception e) {
                        log.accept("目录登录失败: " + e.getMessage());
                        pause = Math.min(pause * 2, 30000);
                    }
                    try { Thread.sleep(online ? 20000 : pause); } catch (InterruptedException e) { return; }
                }
            }, "dir-keeper");
            keeper.setDaemon(true);
            keeper.start();
        }

        public synchronized void stop() {
            stopped = true;
            if (keeper != null) keeper.interrupt();
            keeper = null;
            drop();
            relayClose();
        }

        /** Drops the current session and logs in afresh. */
        public synchronized void loginNow() throws IOException {
            drop();
            Socket s = open();
            try {
                write(s, "LOGIN " + user + " " + b64(pass) + " " + b64(name.get()));
                String[] a = readLine(s.getInputStream()).split(" ");
                if (!"OK".equals(a[0]) || a.length < 3) throw new IOException("login refused: " + String.join(" ", a));
                udpToken = a[1]; observedEp = a[2];
                ctl = s; answers.clear(); online = true;
            } catch (IOException e) { s.close(); throw e; }
            Thread rd = new Thread(() -> readLoop(s), "dir-read");
            rd.setDaemon(true);
            rd.start();
            log.accept("目录已登录，外网所见 " + observedEp);
            reportAddress("");
            if (!waitCode.isEmpty()) request("WAIT " + waitCode);
        }

        private void drop() {
            online = false;
            Socket s = ctl; ctl = null;
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }

        private void readLoop(Socket s) {
            try {
                InputStream in = s.getInputStream();
                for (;;) {
                    String line = readLine(in);
                    String[] a = line.split(" ");
                    switch (a[0]) {
                        case "INVITE": case "DIALGO": case "DIALDEAD": case "PUNCHGO":
                            new Thread(() -> push(a), "dir-push").start();
                            break;
                        default: answers.add(line);
                    }
                }
            } catch (IOException e) {
                if (ctl == s) { drop(); log.accept("目录连接断了: " + e.getMessage()); }
            }
        }

        private void push(String[] a) {
            try {
                switch (a[0]) {
                    case "INVITE": { BiConsumer<String, String> cb = onRelayInvite; if (cb != null) cb.accept(a[1], a[2]); break; }
                    case "DIALGO": {
                        urgentUntil = 0;
                        String[] route = new String[a.length - 2];
                        for (int i = 2; i < a.length; i++) route[i - 2] = un(a[i]);
                        BiConsumer<String, String[]> cb = onDialGo; if (cb != null) cb.accept(a[1], route);
                        break;
                    }
                    case "DIALDEAD": { urgentUntil = 0; BiConsumer<String, String> cb = onDialDead; if (cb != null) cb.accept(a[1], a[2]); break; }
                    case "PUNCHGO": { Consumer<byte[]> cb = onPunchGo; if (cb != null) cb.accept(Crypto.unb64(a[2])); break; }
                }
            } catch (Exception e) { log.accept("目录推送处理失败: " + e); }
        }

        /** One request on the control connection; null when offline or unanswered. */
        private String request(String line) {
            synchronized (reqLock) {
                Socket s = ctl;
                if (s == null) return null;
                try {
                    answers.clear();
                    write(s, line);
                    String r = answers.poll(15, TimeUnit.SECONDS);
                    if (r == null) drop();
                    return r;
                } catch (Exception e) { drop(); return null; }
            }
        }

        // ---- Signaling ----

        @Override public String queryAddress(String peerId) {
            String r = request("QUERY " + peerId);
            return r != null && r.startsWith("OK ") ? un(r.substring(3)) : null;
        }

        /** Registers our chat addresses: the hint, else what extraSelfAddrs gives. */
        @Override public void reportAddress(String hint) {
            String a = hint == null || hint.isEmpty() ? selfAddresses() : hint;
            String lan = lanCands();
            request("ADDR " + (a.isEmpty() ? "-" : a.replace(" ", "")) + " " + (lan.isEmpty() ? "-" : lan));
        }

        @Override public String selfAddresses() {
            Supplier<String> s = extraSelfAddrs;
            String a = s == null ? "" : s.get();
            return a == null ? "" : a;
        }

        @Override public boolean requestHolePunch(String peerId) throws Exception {
            String t = Crypto.b64(PunchTicket.make(me, peerId, selfAddresses()).bytes());
            String r = request("PUNCH " + peerId + " " + t);
            return r != null && r.startsWith("OK");
        }

        // ---- lookups, relay, dial ----

        public Result lookup(String query) throws IOException {
            String r = request("LOOKUP " + b64(query));
            if (r == null) throw new IOException("目录不在线");
            Result res = new Result();
            String[] a = r.split(" ");
            if (!"OK".equals(a[0]) || a.length < 7) return res;
            res.found = true; res.id = a[1]; res.name = new String(Crypto.unb64(a[2]), StandardCharsets.UTF_8);
            res.ep = un(a[3]); res.lan = un(a[4]); res.code = un(a[5]); res.seenAgoSec = Long.parseLong(a[6]);
            return res;
        }

        /** Waits under a pairing code for a dialer ("" withdraws); kept across re-logins. */
        public void relayWait(String code) throws IOException {
            waitCode = code == null ? "" : code;
            urgentUntil = waitCode.isEmpty() ? 0 : Long.MAX_VALUE;
            if (request("WAIT " + (waitCode.isEmpty() ? "-" : waitCode)) == null) throw new IOException("目录不在线");
        }

        /**
         * Opens the relayed byte stream for a pairing code: as the dialer it makes the server invite
         * the code's waiter; as the invited waiter it joins the dialer. Returns once both are piped.
         */
        public Socket relayOpen(String code) throws IOException {
            relayClose();
            Socket s = open();
            s.setSoTimeout(90000);
            write(s, "RELAY " + user + " " + b64(pass) + " " + code);
            String r = readLine(s.getInputStream());
            if (!r.equals("OK")) { s.close(); throw new IOException("中继失败: " + r); }
            s.setSoTimeout(0);
            relay = s;
            return s;
        }

        public void relayClose() {
            Socket s = relay; relay = null;
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }

        /** Asks the server to bring id's client to a dial; false when it could not be asked. */
        public boolean sendDialAsk(String id) {
            urgentUntil = Math.max(urgentUntil, System.currentTimeMillis() + 20000);
            String r = request("DIALASK " + id);
            return r != null && r.startsWith("OK");
        }

        public void sendDialAck(String id, boolean ack) { request("DIALACK " + id + " " + (ack ? 1 : 0)); }

        /** A user's UDP address as the server saw it: {host, port}, or null. */
        public String[] udpQuery(String fid, int timeoutMs) throws IOException {
            try (DatagramSocket ds = new DatagramSocket()) {
                ds.setSoTimeout(timeoutMs);
                byte[] q = ("SSCQ1 " + user + " " + udpToken + " " + fid).getBytes(StandardCharsets.UTF_8);
                ds.send(new DatagramPacket(q, q.length, InetAddress.getByName(host), port));
                byte[] buf = new byte[512];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                String[] a = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim().split(" ");
                return a.length >= 4 && a[0].equals("SSCQR") && a[1].equals(fid) ? new String[]{a[2], a[3]} : null;
            } catch (SocketTimeoutException e) { return null; }
        }

        /** This machine's RFC 1918 IPv4 addresses, comma-separated. */
        public static String lanCands() {
            StringBuilder s = new StringBuilder();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (InetAddress a : Collections.list(ni.getInetAddresses()))
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) s.append(s.length() == 0 ? "" : ",").append(a.getHostAddress());
                }
            } catch (Exception ignored) {}
            return s.toString();
        }

        // ---- transport ----

        /** TLS socket: with a non-empty pin file only the pinned certificate, else the platform's trust. */
        private Socket open() throws IOException {
            Socket raw = proxy == null ? new Socket() : new Socket(proxy);
            raw.connect(new InetSocketAddress(host, port), 10000);
            try {
                String pin = pinFile != null && pinFile.length() > 0
                        ? new String(Files.readAllBytes(pinFile.toPath()), StandardCharsets.UTF_8).replaceAll("[^0-9A-Fa-f]", "").toLowerCase() : "";
                SSLSocketFactory f;
                if (pin.isEmpty()) f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                else {
                    SSLContext c = SSLContext.getInstance("TLS");
                    c.init(null, new TrustManager[]{new Pinned(pin)}, null);
                    f = c.getSocketFactory();
                }
                SSLSocket s = (SSLSocket) f.createSocket(raw, host, port, true);
                if (pin.isEmpty()) {
                    SSLParameters p = s.getSSLParameters();
                    p.setEndpointIdentificationAlgorithm("HTTPS");
                    s.setSSLParameters(p);
                }
                s.startHandshake();
                return s;
            } catch (IOException e) { raw.close(); throw e; }
            catch (Exception e) { raw.close(); throw new IOException(e); }
        }

        private static final class Pinned implements X509TrustManager {
            private final String pin;
            Pinned(String pin) { this.pin = pin; }
            @Override public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { throw new CertificateException("no client certs"); }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                if (c == null || c.length == 0 || !Crypto.hex(Crypto.sha256(c[0].getEncoded())).equals(pin))
                    throw new CertificateException("目录服务器证书指纹不符");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }

        private static void write(Socket s, String line) throws IOException {
            OutputStream o = s.getOutputStream();
            synchronized (s) { o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush(); }
        }

        /** Reads one line byte by byte, so nothing after it is consumed (the relay's raw bytes follow). */
        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("closed");
                if (b.size() > 8192) throw new IOException("line too long");
                b.write(c);
            }
            return b.toString("UTF-8").trim();
        }

        private static String b64(String s) { return Crypto.b64((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)); }
        private static String un(String s) { return s == null || s.equals("-") ? "" : s; }
    }
}
