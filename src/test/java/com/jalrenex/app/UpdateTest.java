/*
 * Tests the app's update check end to end against an update server run in a separate JVM, which
 * serves a directory holding a package and a latest.json manifest over HTTPS. Each test rewrites
 * the manifest before booting a fresh Phone. Booting alone runs the automatic check, while meCheck
 * opens the manual one. The tests then read the screen, toasts, outgoing intents, the cache
 * directory, or the server's count of manifest requests.
 */
package com.jalrenex.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.jalrenex.core.Crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static Process srv;
    static File dl;
    /**
     * Served as ssc-2.apk; tests hash it for the manifest and compare the delivered content with
     * it byte for byte.
     */
    static final byte[] PKG = "an installer package, version 2".getBytes();
    /**
     * Shared by all tests, so theStartCheckRunsOncePerDay compares against its own starting value
     * rather than zero.
     */
    static final AtomicInteger manifestGets = new AtomicInteger();

    /** The update stand-in, started by its README command in its own JVM, as the outside server it stands for. */
    @BeforeClass public static void up() throws Exception {
        dl = Files.createTempDirectory("dl").toFile();
        Files.write(new File(dl, "ssc-2.apk").toPath(), PKG);
        // Runs the server as a single-file source program; its arguments are the served directory,
        // port 443 and a path under target.
        srv = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update/UpdateServer.java", dl.getPath(), "443", "target/updsrv")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(srv.getInputStream()));
        // Blocks until the server announces its https address, echoing earlier output, so no test
        // runs before it listens; if the process exits first, readLine returns null and the loop
        // ends.
        for (String l; (l = out.readLine()) != null && !l.startsWith("update stand-in: https"); ) System.out.println(l);
        // Keeps draining the output for the whole run and counts each manifest request line; the
        // read fails quietly once down destroys the process.
        new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) if (l.contains("GET /dl/latest.json")) manifestGets.incrementAndGet(); } catch (Exception e) { } }).start();
    }

    @AfterClass public static void down() { srv.destroy(); }

    static void manifest(int ver, String sha) throws Exception {
        // A null sha leaves the sha256 key out, which aMissingChecksumIsRefused relies on.
        Files.write(new File(dl, "latest.json").toPath(), ("{\"ver\":" + ver + ",\"name\":\"2.0\",\"notes\":\"更快\",\"file\":\"ssc-2.apk\"" + (sha == null ? "" : ",\"sha256\":\"" + sha + "\"") + "}").getBytes());
    }

    static Phone meCheck() {
        Phone p = new Phone().boot();
        p.tap("我");
        p.tap("检查更新");
        return p;
    }

    @Test public void theSameVersionIsUpToDate() throws Exception {
        manifest(1, Crypto.hex(Crypto.sha256(PKG)));
        Phone p = meCheck();
        assertTrue(p.screen(), p.until(() -> p.shows("已是最新版本"), 10000));
    }

    @Test public void aNewerVersionIsOfferedOnStartDownloadedCheckedAndInstalled() throws Exception {
        manifest(2, Crypto.hex(Crypto.sha256(PKG)));
        Phone p = new Phone().boot();                       // the daily check at start offers it
        assertTrue(p.screen(), p.until(() -> p.shows("发现新版本 2.0") && p.shows("更快"), 10000));
        p.tap("下载安装");
        assertTrue(p.until(() -> p.outside.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())), 10000));
        Uri u = p.outside(Intent.ACTION_VIEW).getData();
        assertTrue(u.toString().startsWith("content://app.ssc.p2p.share/upd_"));
        try (InputStream in = p.app.getContentResolver().openInputStream(u)) { assertArrayEquals(PKG, in.readAllBytes()); }
    }

    @Test public void aWrongChecksumIsRefusedAndNothingIsKept() throws Exception {
        // The manifest checksum is not computed from PKG, so the downloaded bytes must fail the
        // check.
        manifest(2, Crypto.hex(new byte[32]));
        Phone p = new Phone().boot();
        assertTrue(p.until(() -> p.shows("下载安装"), 10000));
        p.tap("下载安装");
        assertTrue(p.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("校验不符"), 10000));
        // Gives the app time after the toast, so any partial download is gone before the cache
        // directory is searched for upd_ files.
        p.idle(500);
        assertEquals(0, p.app.getCacheDir().listFiles((d, n) -> n.startsWith("upd_")).length);
    }

    @Test public void aMissingChecksumIsRefused() throws Exception {
        manifest(2, null);
        Phone p = meCheck();
        assertTrue(p.screen(), p.until(() -> p.shows("暂时不能更新"), 10000));
    }

    @Test public void theStartCheckRunsOncePerDay() throws Exception {
        manifest(1, Crypto.hex(Crypto.sha256(PKG)));
        int before = manifestGets.get();
        Phone p = new Phone().boot();
        assertTrue(p.until(() -> manifestGets.get() == before + 1, 10000));
        UpdateCheck.maybeAuto(p.top());
        p.idle(1000);
        assertEquals(before + 1, manifestGets.get());
    }
}
