/*
 * Robolectric tests of chatting between the booted app and an SSCNetTest peer paired by friendOf.
 * They cover text with notifications and unread/read state, images in both directions and the
 * image viewer, deleting and sharing a bubble, and sending a camera photo. They also cover the
 * share provider serving only its cache files, refusing a friend whose key differs from the pinned
 * one, and playing a received video. closedWhileLoading checks that a viewer closed mid-load still
 * removes the plaintext file it exports.
 */
package com.jalrenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.jalrenex.core.FriendBook;
import com.jalrenex.core.Identity;
import com.jalrenex.core.SSCNetTest;
import com.jalrenex.core.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** A second phone (core objects), paired with the app as "小王". */
    static SSCNetTest.Peer friendOf(Phone p) throws Exception {
        // Each call makes a new peer with its own identity; both sides store each other's public
        // keys as friends.
        SSCNetTest.Peer b = new SSCNetTest.Peer();
        b.net.start();
        p.app.book.add(b.id.id(), b.id.edPub(), b.id.xPub(), "小王", true);
        // The app is given the peer's chat addresses as its endpoint, so the connect below knows
        // where to dial.
        p.app.book.setEp(b.id.id(), b.net.selfChatAddrs());
        b.book.add(p.app.id.id(), p.app.id.edPub(), p.app.id.xPub(), "我方", true);
        p.app.net.connect(b.id.id());
        // Returns only after the peer reports its link is up, so tests can send at once.
        b.await("link true");
        return b;
    }

    static Notification notification(Phone p, String title) {
        // Returns the first notification with that exact title, or null, so callers can poll.
        for (Notification n : p.notifications()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test public void textBothWaysWithNotificationUnreadAndRead() throws Exception {
        Phone p = new Phone().boot();
        SSCNetTest.Peer b = friendOf(p);
        String bid = b.id.id();
        b.net.sendText(p.app.id.id(), "在吗");
        // "(1)" is the unread count shown next to the friend on the main screen.
        assertTrue(p.screen(), p.until(() -> p.shows("在吗") && p.shows("(1)"), 10000));
        Notification n = notification(p, "SSC · 小王");
        assertEquals("在吗", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent carries the friend's id under "fid", and starting it opens
        // that chat.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(bid, tap.getStringExtra("fid"));
        p.start(tap);                                       // the user taps the notification
        assertTrue(p.top() instanceof ChatActivity && p.shows("在吗"));
        // Opening the chat makes the app send a read receipt, which the peer logs as "read".
        b.await("read");
        assertEquals(0, p.app.store.unread(bid, p.app.book.storeKey(bid)));
        p.type(0, "你好");
        p.tap("发送");
        assertEquals("msg 你好", b.await("msg"));
        assertTrue(p.until(() -> p.shows("你好"), 5000));
        assertEquals(2, p.app.store.load(bid, p.app.book.storeKey(bid)).size());
        // The peer holds exactly two messages, one received and one sent, so "你好" was not
        // delivered twice.
        assertEquals("each text arrived once", 2, b.store.load(p.app.id.id(), b.book.storeKey(p.app.id.id())).size());
        // The on-disk log for the chat must not contain the text in plain form.
        assertFalse(new String(Files.readAllBytes(new File(p.app.getFilesDir(), "ssc/msgs/" + bid + ".log").toPath()), "UTF-8").contains("你好"));
    }

    static File png(File dir, String name) throws Exception {
        // A 64×48 red PNG; its width later shows up in the viewer as "(image 64px)".
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        File f = new File(dir, name);
        try (OutputStream o = new FileOutputStream(f)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    @Test public void imagesGoBothWaysAndOpenInTheViewer() throws Exception {
        // Robolectric's MimeTypeMap has no entries by default, so .png is mapped here for the app
        // to read the picked file's type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Phone p = new Phone().boot();
        SSCNetTest.Peer b = friendOf(p);
        String bid = b.id.id(), me = p.app.id.id();
        p.start(ChatActivity.intentFor(p.app, bid));
        File photo = png(p.app.getCacheDir(), "photo.png");
        byte[] bytes = Files.readAllBytes(photo.toPath());
        p.tap("＋");
        // outside returns the intent the app sent to another app; answering it with a file Uri
        // stands for the user picking the photo.
        Intent pick = p.outside(Intent.ACTION_GET_CONTENT);
        shadowOf(p.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("msg photo.png", b.await("msg"));
        Store.Msg got = b.store.last(me, b.book.storeKey(me));
        assertEquals(Store.K_IMG, got.kind);
        // The attachment the peer decrypts must match the file bytes exactly.
        assertArrayEquals(bytes, b.net.attachmentPlain(me, got));
        // attState lists transfers still in progress, so an empty map means the send has finished.
        assertTrue(p.until(() -> AppUi.attState.isEmpty(), 5000));      // progress done on the sender

        Store.Msg sent = b.net.sendFile(me, png(Files.createTempDirectory("b").toFile(), "风景.png"), Store.K_IMG, "风景.png");
        assertTrue(p.screen(), p.until(() -> p.shows("风景.png") && p.shows("(image"), 10000));   // stored, with its thumbnail
        // The stored message must refer to the same attachment id that the peer sent.
        assertEquals(sent.att, p.app.store.last(bid, p.app.book.storeKey(bid)).att);
        p.tap("风景.png");
        assertTrue(p.screen(), p.until(() -> p.top() instanceof ImageActivity && p.shows("(image 64px)"), 10000));
        p.tap("保存");
        assertTrue(p.until(() -> "已保存到 照片/SSC".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 5000));
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> saved = shadowOf(p.app.getContentResolver()).getInsertStatements();
        // Saving inserts a MediaStore row, and its MIME type comes from the file's extension.
        assertEquals("image/png", saved.get(saved.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        p.top().finish();
        // Opens a second viewer for the same attachment, whose loader thread is "ssc-view" and
        // whose cache files start with "view_".
        closedWhileLoading(p, ImageActivity.class, new Intent().putExtra("fid", bid).putExtra("att", sent.att), "ssc-view", "view_");
    }

    /** The user closes the viewer while it still loads: the plaintext it then exports is wiped all the same. */
    static void closedWhileLoading(Phone p, Class<? extends Activity> viewer, Intent i, String loader, String prefix) {
        // Lets the previous viewer's own work settle first.
        p.idle(200);
        synchronized (p.app.store) {                     // the loader waits on the store until the viewer is gone
            // Holding the store's lock while the viewer is built and torn down keeps its loader
            // from reading until the viewer is gone.
            org.robolectric.android.controller.ActivityController<? extends Activity> c = org.robolectric.Robolectric.buildActivity(viewer, i).setup();
            c.get().finish(); c.pause().stop().destroy();
        }
        // Passes once no loader thread is left and no cache file has the prefix, so a leftover
        // plaintext file fails it after 10 s.
        assertTrue(p.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(loader))
                && !java.util.Arrays.stream(p.app.getCacheDir().list()).anyMatch(n -> n.startsWith(prefix)), 10000));
    }

    @Test public void aBubbleIsDeletedOrSharedAndAPhotoIsTaken() throws Exception {
        Phone p = new Phone().boot();
        SSCNetTest.Peer b = friendOf(p);
        String bid = b.id.id(), me = p.app.id.id();
        // A PNG sent as kind K_FILE with the note "合同.pdf": the note, not the content, decides the
        // share name and its extension.
        b.net.sendFile(me, png(Files.createTempDirectory("b").toFile(), "a.png"), Store.K_FILE, "合同.pdf");
        p.start(ChatActivity.intentFor(p.app, bid));
        assertTrue(p.until(() -> p.shows("合同.pdf"), 10000));
        Store.Msg m = p.app.store.last(bid, p.app.book.storeKey(bid));
        p.longTap("合同.pdf");
        p.tap("分享");
        assertTrue(p.until(() -> p.outside.stream().anyMatch(i -> Intent.ACTION_CHOOSER.equals(i.getAction())), 5000));
        Intent share = p.outside(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The share Uri names a cache copy "share_<att>" with the note's extension under the
        // provider's authority.
        assertEquals("content://app.ssc.p2p.share/share_" + m.att + ".pdf", u.toString());
        // Reading through the provider gives as many bytes as the cache copy holds.
        try (InputStream in = p.app.getContentResolver().openInputStream(u)) { assertEquals(new File(p.app.getCacheDir(), "share_" + m.att + ".pdf").length(), in.readAllBytes().length); }
        p.longTap("合同.pdf");
        p.tap("删除");
        assertFalse(p.shows("合同.pdf"));
        // Deleting the bubble also removes its attachment from the attic.
        assertFalse(p.app.net.attic.exists(m.att));

        p.tap("📷");
        Intent cam = p.outside(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app passes the camera an output Uri; writing a PNG there stands for the camera app
        // taking the photo.
        try (OutputStream o = p.app.getContentResolver().openOutputStream(out)) { o.write(Files.readAllBytes(png(p.app.getCacheDir(), "x.png").toPath())); }
        shadowOf(p.top()).receiveResult(cam, Activity.RESULT_OK, null);
        // A RESULT_OK with no data sends the file written to the output Uri; its message note
        // starts with "cam".
        assertTrue(b.await("msg").startsWith("msg cam"));
    }

    @Test public void shareProviderServesOnlyItsCacheFiles() throws Exception {
        Phone p = new Phone().boot();
        Files.write(new File(p.app.getCacheDir(), "upd_1.apk").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(p.app.getCacheDir(), "secret.bin").toPath(), new byte[]{9});
        // Files with the "upd_" prefix are served.
        try (InputStream in = p.app.getContentResolver().openInputStream(Uri.parse("content://app.ssc.p2p.share/upd_1.apk"))) { assertEquals(3, in.readAllBytes().length); }
        // Other cache files are refused, and so is a "share_" name holding an encoded "../", which
        // would otherwise point at secret.bin.
        assertThrows(FileNotFoundException.class, () -> p.app.getContentResolver().openInputStream(Uri.parse("content://app.ssc.p2p.share/secret.bin")));
        assertThrows(FileNotFoundException.class, () -> p.app.getContentResolver().openInputStream(Uri.parse("content://app.ssc.p2p.share/share_..%2Fsecret.bin")));
    }

    @Test public void aFriendWhoseKeyChangedIsRefusedWithAnAlert() throws Exception {
        Phone p = new Phone().boot();
        SSCNetTest.Peer b = new SSCNetTest.Peer();
        b.net.start();
        b.book.add(p.app.id.id(), p.app.id.edPub(), p.app.id.xPub(), "我方", true);
        Identity other = Identity.generate();
        // The app pins different keys for b's id than b really has, so b's handshake does not
        // match them.
        p.app.book.add(b.id.id(), other.edPub(), other.xPub(), "小王", true);      // pinned at pairing: another key
        p.app.book.setEp(b.id.id(), b.net.selfChatAddrs());
        p.app.net.connect(b.id.id());
        // The mismatch posts a security alert, keeps the link down, and logs a SEC2 event for that
        // friend.
        assertTrue(p.until(() -> notification(p, "⚠ 安全告警") != null, 10000));
        assertFalse(p.app.net.linkUp(b.id.id()));
        boolean logged = false;
        for (FriendBook.Event e : p.app.book.events()) logged |= e.type.equals("SEC2") && e.fid.equals(b.id.id());
        assertTrue(logged);
    }

    @Test public void aReceivedVideoPlays() throws Exception {
        // Every file the media player opens reports a 3000 ms duration, so playback can start on
        // the test's dummy data.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(src -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        Phone p = new Phone().boot();
        SSCNetTest.Peer b = friendOf(p);
        File clip = new File(Files.createTempDirectory("v").toFile(), "clip.mp4");
        // 5000 zero bytes stand in for the clip; the media shadow does not decode them.
        Files.write(clip.toPath(), new byte[5000]);
        b.net.sendFile(p.app.id.id(), clip, Store.K_VID, "clip.mp4");
        p.start(ChatActivity.intentFor(p.app, b.id.id()));
        assertTrue(p.until(() -> p.shows("clip.mp4"), 10000));
        p.tap("clip.mp4");
        // The viewer shows "正在取出" while it loads, so its absence means the clip is ready to play.
        assertTrue(p.until(() -> p.top() instanceof VideoActivity && !p.shows("正在取出"), 10000));
        android.widget.VideoView vv = org.robolectric.util.ReflectionHelpers.getField(p.top(), "vv");
        assertTrue(vv.isPlaying());
        assertTrue(shadowOf(vv).getVideoURIString().endsWith(".mp4"));
        p.top().finish();
        // The video viewer needs the "note" extra besides the fid and att; its loader thread is
        // "ssc-vid" and its cache files start with "vid_".
        closedWhileLoading(p, VideoActivity.class, new Intent().putExtra("fid", b.id.id()).putExtra("att", p.app.store.last(b.id.id(), p.app.book.storeKey(b.id.id())).att).putExtra("note", "clip.mp4"), "ssc-vid", "vid_");
    }
}
