/*
 * STAND-IN for SSC's update server (UpdateCheck.BASE, https://updates.example/dl), which this
 * machine lacks: a small HTTPS server for tries and tests, not the real one. It serves the files of
 * one folder under /dl/ (latest.json {ver, name, notes, file, sha256} and the package it names).
 *
 * Start:  java stubs/update/UpdateServer.java FOLDER [port=443] [dataDir=target/updsrv]
 *         (java stubs/update/UpdateServer.java --keys DATADIR only makes the keys; the build does that
 *         before the tests, whose JVM reads the trust store when it first needs TLS)
 * On its first start it makes a self-signed certificate for updates.example with keytool in
 * dataDir, and a trust store holding it (dataDir/trust.jks). The JVM that runs the app finds the
 * server with -Djdk.net.hosts.file=stubs/update/hosts (updates.example -> 127.0.0.1) and trusts it
 * with -Djavax.net.ssl.trustStore=target/updsrv/trust.jks.
 */
package ssc.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final HttpsServer http;

    public UpdateServer(File folder, int port, File dataDir) throws Exception {
        File ks = keys(dataDir);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        http.setHttpsConfigurator(new HttpsConfigurator(c));
        http.createContext("/dl/", ex -> {
            String name = ex.getRequestURI().getPath().substring(4);
            File f = new File(folder, name);
            boolean ok = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") && f.isFile();
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
            System.out.println("update stand-in: GET /dl/" + name + " -> " + (ok ? 200 : 404));
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
    }

    /** The server's key and certificate, and the trust store holding the certificate, made once. */
    static File keys(File dataDir) throws Exception {
        File ks = new File(dataDir, "updates.p12"), trust = new File(dataDir, "trust.jks");
        if (ks.exists()) return ks;
        dataDir.mkdirs();
        String kt = System.getProperty("java.home") + "/bin/keytool";
        run(kt, "-genkeypair", "-alias", "upd", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example", "-validity", "3650", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit");
        File cer = new File(dataDir, "updates.cer");
        run(kt, "-exportcert", "-alias", "upd", "-keystore", ks.getPath(), "-storepass", "changeit", "-file", cer.getPath());
        run(kt, "-importcert", "-noprompt", "-alias", "upd", "-file", cer.getPath(), "-keystore", trust.getPath(), "-storetype", "JKS", "-storepass", "changeit");
        return ks;
    }

    private static void run(String... cmd) throws Exception {
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
    }

    public static void main(String[] a) throws Exception {
        if (a[0].equals("--keys")) { keys(new File(a[1])); return; }
        UpdateServer s = new UpdateServer(new File(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 443, new File(a.length > 2 ? a[2] : "target/updsrv"));
        s.http.start();
        System.out.println("update stand-in: https://updates.example" + (a.length > 1 ? ":" + a[1] : "") + "/dl/ serving " + a[0]);
    }
}
