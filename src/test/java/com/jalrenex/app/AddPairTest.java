/*
 * Robolectric tests that drive the add-contact flow through a `Phone` helper. They show this
 * phone's QR code and decode it back with ZXing, feed synthetic camera frames to the scanner, type
 * a code that pairs through a `DirectoryServer` relay stub, and pair directly over sockets with a
 * mismatched code. Tests read and write the static `AddActivity.PairState` fields `code` and `ep`,
 * so a value set in one step is what the activities started afterwards use. Each test boots its
 * own `Phone`.
 */
package com.jalrenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalrenex.core.Directory;
import com.jalrenex.core.DirectoryTest;
import com.jalrenex.core.Identity;
import com.jalrenex.core.Pairing;
import com.jalrenex.core.SSCNetTest;

import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ssc.stubs.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class AddPairTest {
    /**
     * Depth-first search of the view tree that returns the first `ImageView` holding a drawable,
     * or null if there is none; it locates the rendered QR bitmap on screen.
     */
    static ImageView image(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ImageView r = image(((ViewGroup) v).getChildAt(i)); if (r != null) return r; }
        return null;
    }

    @Test public void myQrDecodesToMyPairingPayloadAndAShortCodeIsRefused() throws Exception {
        Phone p = new Phone().boot();
        p.tap("＋");
        p.tap("出示我的二维码");
        // The code comes from the static pairing state filled in by the show-QR screen, and the
        // screen must display it after the label.
        String code = AddActivity.PairState.code;
        assertTrue(p.screen(), p.shows("配对码 " + code));
        Bitmap b = ((BitmapDrawable) image(p.top().getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // ARGB pixels go through a luminance source and a hybrid binarizer; `decode` throws if no
        // QR code is found, which fails the test.
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        Pairing.Pending q = Pairing.parseQr(qr);
        // The endpoint is taken from the parsed payload because the test cannot know it in
        // advance; identity, name and shown code must rebuild the exact payload text.
        assertEquals(Pairing.qrPayload(p.app.id, p.app.myName, q.ep, code), qr);
        assertEquals(p.app.id.id(), q.id);

        p.top().finish(); p.idle(100);
        p.tap("＋");
        p.tap("输入配对码");
        // Five characters is one short of six, so tapping next must toast and leave `AddActivity`
        // on top.
        p.type(0, "K7M2Q");
        p.tap("下一步");
        assertEquals("请输满 6 位码", ShadowToast.getTextOfLatestToast());
        assertTrue(p.top() instanceof AddActivity);
    }

    @Test public void scanReturnsAnSscCodeAndANonSscCodeIsRefused() throws Exception {
        Phone p = new Phone().boot();
        p.tap("＋");
        AddActivity add = p.top(AddActivity.class);
        shadowOf(p.app).grantPermissions(android.Manifest.permission.CAMERA);
        p.tap("扫一扫");
        ScanActivity scan = p.top(ScanActivity.class);
        // Pausing and resuming the top activity, as a covering dialog would, must not register a
        // second surface-holder callback; the next assertion expects exactly one.
        p.stack.get(p.stack.size() - 1).pause().resume();     // a dialog covered it for a moment
        android.view.SurfaceView sv = ReflectionHelpers.getField(scan, "surfaceView");
        assertEquals(1, shadowOf(sv).getFakeSurfaceHolder().getCallbacks().size());
        Camera cam = ReflectionHelpers.getField(scan, "cam");
        Camera.Size s = cam.getParameters().getPreviewSize();
        // The same non-SSC frame is fed twice, and the scanner must stay open after both.
        scan.onPreviewFrame(frame("https://example.com/not-ssc", s), cam);
        scan.onPreviewFrame(frame("https://example.com/not-ssc", s), cam);
        assertFalse("a non-SSC code is not taken", scan.isFinishing());
        // A valid payload from a fresh identity; its frame must finish the scan with `RESULT_OK`
        // and the raw text in the "qr" extra.
        String payload = Pairing.qrPayload(Identity.generate(), "对方", "10.0.0.9:46811", "K7M2QX");
        scan.onPreviewFrame(frame(payload, s), cam);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(payload, shadowOf(scan).getResultIntent().getStringExtra("qr"));

        // This result text carries the ssc1 prefix but does not parse as a pairing payload, and
        // `AddActivity` must refuse it with a toast.
        shadowOf(add).receiveResult(new Intent(add, ScanActivity.class), Activity.RESULT_OK, new Intent().putExtra("qr", "ssc1:not-a-pairing-code"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这不是 SSC 的配对二维码"));
    }

    /** A camera preview frame (NV21) showing this QR code. */
    static byte[] frame(String text, Camera.Size s) throws Exception {
        // The square QR side is the shorter preview dimension minus 20, leaving a 10-pixel margin;
        // a 640x480 preview gives a 460x460 matrix.
        BitMatrix m = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, Math.min(s.width, s.height) - 20, Math.min(s.width, s.height) - 20);
        // NV21 is a full-resolution Y plane followed by quarter-resolution interleaved chroma, so
        // width*height*3/2 bytes; 640x480 gives 460800.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xC8);
        // Dark modules are written only into the Y plane as luma 0x10, offset 10 pixels right and
        // down, at index row*width+column.
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) nv21[(y + 10) * s.width + x + 10] = 0x10;
        return nv21;
    }

    @Test public void typedCodePairsThroughTheDirectoryRelay() throws Exception {
        DirectoryServer srv = DirectoryTest.startServer();
        Phone p = new Phone().boot();
        p.app.getSharedPreferences("ssc", 0).edit().putString("dir.pass", "pw").apply();
        // The directory password and the pinned certificate file named after the host are in place
        // before `configDir`, and the test then waits up to 10 s for the client to come online.
        java.nio.file.Files.copy(DirectoryTest.pin.toPath(), new java.io.File(p.app.getFilesDir(), "ssc/dir-127.0.0.1.pin").toPath());
        p.app.configDir("127.0.0.1", DirectoryTest.port, p.app.id.id(), "pw");
        assertTrue(p.until(() -> p.app.dir.online, 10000));

        // Peer b stands in for the other phone; it logs into the same directory and waits for a
        // relay on code H4K8TR.
        SSCNetTest.Peer b = new SSCNetTest.Peer();      // the other phone, showing its code
        Directory.Client bd = new Directory.Client("127.0.0.1", DirectoryTest.port, b.id.id(), "pb", b.id, () -> "小王", DirectoryTest.pin, null, m -> { });
        bd.loginNow();
        CompletableFuture<Pairing> bSide = new CompletableFuture<>();
        CompletableFuture<Pairing.Pending> bSas = new CompletableFuture<>();
        // When this phone dials the code, the handler opens the relay socket and builds b's
        // `Pairing` with the same code. It completes `bSas` with the exchange result, or completes
        // it exceptionally on failure.
        bd.onRelayInvite = (dialer, code) -> {
            try {
                Socket s = bd.relayOpen(code);
                Pairing pb = new Pairing(s.getInputStream(), s.getOutputStream(), () -> "", s, b.id, "小王", "H4K8TR", null, false);
                bSide.complete(pb);
                bSas.complete(pb.exchange());
            } catch (Exception e) { bSas.completeExceptionally(e); }
        };
        bd.relayWait("H4K8TR");

        p.tap("＋");
        p.tap("输入配对码");
        // Input is lowercase, yet it must still reach b's uppercase code.
        p.type(0, "h4k8tr");
        p.tap("下一步");
        assertTrue(p.screen(), p.until(() -> p.top() instanceof PairActivity && p.shows("一致"), 15000));
        String sas = bSas.get(5, TimeUnit.SECONDS).sas;
        assertTrue(p.screen(), p.shows(sas) && p.shows("小王"));
        p.tap("一致");
        // b confirms on another thread after this phone taps; both address books must then hold
        // the other side under the expected name.
        CompletableFuture.runAsync(() -> { try { bSide.get().confirm(b.book); } catch (Exception e) { throw new RuntimeException(e); } }).get(10, TimeUnit.SECONDS);
        assertTrue(p.until(() -> p.shows("已加为好友：小王"), 10000));
        assertEquals("小王", p.app.book.get(b.id.id()).name);
        assertEquals(p.app.myName, b.book.get(p.app.id.id()).name);
        srv.close();
    }

    @Test public void directPairingWithAWrongCodeFailsOnBothSides() throws Exception {
        Phone p = new Phone().boot();
        // This phone shows K7M2QX, and b dials its listening port using K7M2QY, which differs only
        // in the last character.
        AddActivity.PairState.code = "K7M2QX";          // the code this phone shows
        Identity b = Identity.generate();
        CompletableFuture<Exception> bFail = new CompletableFuture<>();
        new Thread(() -> {
            try (Socket s = new Socket("127.0.0.1", p.app.net.port())) {
                new Pairing(s, b, "B", "K7M2QY", null, true).exchange();
                bFail.complete(null);
            } catch (Exception e) { bFail.complete(e); }
        }).start();
        assertTrue(p.until(() -> p.top() instanceof PairActivity && p.shows("配对失败"), 15000));
        // b's exchange must throw with the wrong-code message; completing with null would make
        // `getMessage` fail instead.
        assertTrue(bFail.get(10, TimeUnit.SECONDS).getMessage().contains("配对码错误"));
        assertTrue(p.screen(), p.shows("配对码不一致"));
        assertNull(p.app.book.get(b.id()));

        // Roles are reversed here: a local server socket plays the peer, and `PairActivity` in
        // initiator mode dials it through `PairState.ep`.
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) {   // now this phone finds the wrong code
            AddActivity.PairState.ep = "127.0.0.1:" + ss.getLocalPort();
            p.start(new Intent(p.app, PairActivity.class).putExtra("mode", "initiator"));
            try (Socket s = ss.accept()) {
                long t0 = System.currentTimeMillis();
                // b sees the connection close as an `EOFException`, and it must see this within 10
                // s of accept.
                assertThrows(java.io.EOFException.class, () -> new Pairing(s, b, "B", "K7M2QY", null, false).exchange());
                assertTrue("the other side learns of it at once", System.currentTimeMillis() - t0 < 10000);
            }
        }
        // The phone itself then reports the wrong code.
        assertTrue(p.screen(), p.until(() -> p.shows("配对码错误"), 5000));
    }
}
