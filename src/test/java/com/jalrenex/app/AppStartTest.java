/*
 * Robolectric tests that boot the app through the Phone helper and check what a start leaves
 * behind. They cover an identity that is made once and read back on the next start, the main
 * screen, and the foreground service. They also cover a name set on the Me page reaching peers in
 * the link handshake, a directory login that stores the pinned certificate and pokes the server
 * over UDP, and the "ssctest" service extra probing four routes. The network runs on other
 * threads, so results are awaited with Phone.until rather than read at once.
 */
package com.jalrenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.jalrenex.core.Crypto;
import com.jalrenex.core.Directory;
import com.jalrenex.core.DirectoryTest;
import com.jalrenex.core.Identity;
import com.jalrenex.core.SecureLink;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ssc.stubs.DirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void bootMakesTheIdentityOnceOpensTheMainScreenAndRunsTheService() throws Exception {
        Phone p = new Phone().boot();
        String id = p.app.id.id();
        // The boot is expected to record an error naming the file master key; bootError is also
        // the assertion message, so any other text is printed on failure.
        assertTrue(SscApp.bootError, SscApp.bootError.contains("文件主密钥"));   // no hardware key store here
        assertTrue(p.screen(), p.shows("还没有好友") && p.shows("我"));
        // Robolectric only records the service intent the app sent at boot, so the test builds and
        // starts SscService itself to check its foreground notification.
        Intent svc = shadowOf(p.app).getNextStartedService();
        assertEquals(SscService.class.getName(), svc.getComponent().getClassName());
        SscService s = Robolectric.buildService(SscService.class, svc).create().startCommand(0, 1).get();
        assertEquals("SSC 安全网络运行中", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        SscApp again = new SscApp();                  // the next start of the same install
        // Application.attach is not public, so reflection gives the second instance the same base
        // context, and with it the same files and preferences as the first.
        ReflectionHelpers.callInstanceMethod(android.app.Application.class, again, "attach", ClassParameter.from(Context.class, p.app.getBaseContext()));
        again.onCreate();
        // net is set only once boot has finished, so waiting for it (up to 20 s) ensures the
        // identity has been loaded.
        p.until(() -> again.net != null, 20000);
        // The same id shows the identity was read from storage rather than generated again.
        assertEquals(id, again.id.id());
    }

    @Test public void nameSetInMeIsKeptAndUsedByTheNetwork() throws Exception {
        Phone p = new Phone().boot();
        p.tap("我");
        p.tap("名字：");
        // Field 0 is the only input of the name dialog.
        p.type(0, "小林");
        p.tap("好");
        assertTrue(p.screen(), p.shows("名字：小林"));
        // The name is kept in the private preferences file "ssc" under the key "name".
        assertEquals("小林", p.app.getSharedPreferences("ssc", Context.MODE_PRIVATE).getString("name", ""));
        Identity friend = Identity.generate();
        p.app.book.add(friend.id(), friend.edPub(), friend.xPub(), "F", true);
        // Connects to the app's own listening port on loopback and handshakes as the friend,
        // passing the app's public keys as Base64. peerName() is the name the app sent, which must
        // be the one just saved.
        try (Socket s = new Socket("127.0.0.1", p.app.net.port())) {
            SecureLink l = new SecureLink(s);
            l.handshake(friend, "F", Crypto.b64(p.app.id.edPub()), Crypto.b64(p.app.id.xPub()), true, null);
            assertEquals("小林", l.peerName());
        }
    }

    @Test public void directoryDialogWritesThePinLogsInAndPokes() throws Exception {
        DirectoryServer srv = DirectoryTest.startServer();
        Phone p = new Phone().boot();
        p.tap("我");
        p.tap("目录服务器");
        // The dialog's four fields are, in order, host, port, password and the directory's pinned
        // certificate text.
        p.type(0, "127.0.0.1");
        p.type(1, String.valueOf(DirectoryTest.port));
        p.type(2, "s3cret");
        p.type(3, new String(Files.readAllBytes(DirectoryTest.pin.toPath())));
        p.tap("登录");
        // The pin is written under files/ssc in a file named after the host, so each host keeps
        // its own pin.
        assertEquals(new String(Files.readAllBytes(DirectoryTest.pin.toPath())),
                new String(Files.readAllBytes(new File(p.app.getFilesDir(), "ssc/dir-127.0.0.1.pin").toPath())));
        assertTrue(p.until(() -> p.app.dir != null && p.app.dir.online, 15000));
        p.idle(3500);
        assertTrue(p.screen(), p.shows("已登录"));
        Identity other = Identity.generate();
        // A second client, with a fresh identity, logs in only so it can ask the server what it
        // knows about the app.
        Directory.Client c = new Directory.Client("127.0.0.1", DirectoryTest.port, other.id(), "x", other, () -> "o", DirectoryTest.pin, null, m -> { });
        c.loginNow();
        // udpQuery returns non-null only once the server has seen a UDP packet from the app; each
        // failed or thrown query counts as "not yet" until the 15 s limit.
        assertTrue("the app poked the server over UDP", p.until(() -> { try { return c.udpQuery(p.app.id.id(), 300) != null; } catch (Exception e) { return false; } }, 15000));
        srv.close();
    }

    @Test public void serviceWithSsctestProbesEachRouteToTheFriend() throws Exception {
        DirectoryServer srv = DirectoryTest.startServer();
        Phone p = new Phone().boot();
        // The pin file is copied in directly, so configDir can log in without going through the
        // dialog.
        Files.copy(DirectoryTest.pin.toPath(), new File(p.app.getFilesDir(), "ssc/dir-127.0.0.1.pin").toPath());
        p.app.configDir("127.0.0.1", DirectoryTest.port, p.app.id.id(), "pw");
        com.jalrenex.core.SSCNetTest.Peer b = ChatTest.friendOf(p);
        // The "ssctest" extra carries the friend's id, and the service probes each route to that
        // friend.
        Robolectric.buildService(SscService.class, new Intent(p.app, SscService.class).putExtra("ssctest", b.id.id())).create().startCommand(0, 1);
        java.util.Set<String> routes = new java.util.TreeSet<>();
        // Each poll rebuilds the set from the whole event log. A PROBE event's detail starts with
        // its route name before the first ':', so "ep: 通" counts as "ep".
        p.until(() -> {
            routes.clear();
            for (com.jalrenex.core.FriendBook.Event e : p.app.book.events())
                if (e.type.equals("PROBE") && e.fid.equals(b.id.id())) routes.add(e.detail.substring(0, e.detail.indexOf(':')));
            return routes.size() == 4;
        }, 20000);
        // The TreeSet keeps the names sorted, so the string is fixed whatever order the probes
        // finished in; the until result is not asserted, so this line is what fails if a route is
        // missing.
        assertEquals("[dial, dir, ep, punch]", routes.toString());
        assertTrue("the linked friend's direct route works", p.app.book.events().stream().anyMatch(e -> e.detail.startsWith("ep: 通")));
        srv.close();
    }
}
