package com.jalrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import ssc.stubs.DirectoryServer;

/**
 * One phone for a user to drive (not part of the test run): it starts the directory stand-in unless
 * one already listens on 46812, boots the app under Robolectric, opens MainActivity from the
 * launcher intent and prints the screen. With -Dssc.cmd=FILE, each line appended to FILE is an
 * action, and the screen is printed after it:
 *   tap TEXT | long TEXT | type N TEXT | back | wait MS | show | grant PERMISSION... | allow (the last
 *   permission prompt) | notif [N [ACTION]]
 *   pick FILE (answers the file picker) | photo FILE (the camera app takes FILE) | speaker |
 *   ssctest ID (starts SscService with the "ssctest" extra: the diagnostics probe) | quit
 * The phone's devices are Robolectric's: the microphone plays a tone, the speaker counts what it
 * gets, the H.264 codecs pass data through, the media player plays any file for 3 s, and apps may
 * draw over others (the call's floating window).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void run() throws Exception {
        try {
            DirectoryServer d = new DirectoryServer(46812, "127.0.0.1", new File("target/dirsrv"));
            d.start();
            System.out.println("directory stand-in on 127.0.0.1:46812, certificate SHA-256 " + d.fingerprint());
        } catch (IOException taken) { System.out.println("directory stand-in: already running on 127.0.0.1:46812"); }
        AtomicLong heard = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                for (int i = off; i + 1 < off + len; i += 2, t++) { short s = (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 8000)); b[i] = (byte) s; b[i + 1] = (byte) (s >> 8); }
                return len;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { for (byte x : data) if (x != 0) { heard.addAndGet(data.length); break; } });
        ShadowMediaCodec.CodecConfig pass = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", pass);
        ShadowMediaCodec.addEncoder("video/avc", pass);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(src -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        for (String[] m : new String[][]{{"png", "image/png"}, {"jpg", "image/jpeg"}, {"mp4", "video/mp4"}, {"pdf", "application/pdf"}})
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(m[0], m[1]);

        Phone p = new Phone().boot();
        p.idle(1000);
        System.out.println(p.screen());
        String f = System.getProperty("ssc.cmd");
        if (f == null) return;
        File cmd = new File(f);
        cmd.createNewFile();
        int shown = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(cmd))) {
            for (String line; ; ) {
                if ((line = in.readLine()) == null) { p.idle(200); continue; }
                String[] a = line.trim().split(" ", 3);
                System.out.println("> " + line);
                try {
                    switch (a[0]) {
                        case "quit": return;
                        case "tap": p.tap(line.trim().substring(4)); break;
                        case "long": p.longTap(line.trim().substring(5)); break;
                        case "type": p.type(Integer.parseInt(a[1]), a.length > 2 ? a[2] : ""); break;
                        case "back": p.top().finish(); break;
                        case "wait": p.idle(Long.parseLong(a[1])); break;
                        case "grant": shadowOf(p.app).grantPermissions(line.trim().substring(6).split(" ")); break;
                        case "allow": {
                            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(p.top()).getLastRequestedPermission();
                            shadowOf(p.app).grantPermissions(r.requestedPermissions);
                            p.top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
                            break;
                        }
                        case "speaker": System.out.println("speaker got " + heard.get() + " bytes of sound"); break;
                        case "notif": notif(p, a); break;
                        case "ssctest":
                            org.robolectric.Robolectric.buildService(SscService.class, new Intent(p.app, SscService.class).putExtra("ssctest", a[1])).create().startCommand(0, 1);
                            break;
                        case "pick":
                            shadowOf(p.top()).receiveResult(p.outside(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a[1]))));
                            break;
                        case "photo": {
                            Intent cam = p.outside(MediaStore.ACTION_IMAGE_CAPTURE);
                            try (OutputStream o = p.app.getContentResolver().openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { o.write(Files.readAllBytes(new File(a[1]).toPath())); }
                            shadowOf(p.top()).receiveResult(cam, Activity.RESULT_OK, null);
                            break;
                        }
                        default: if (!a[0].equals("show")) System.out.println("? " + a[0]);
                    }
                    p.idle(500);
                } catch (Throwable e) { System.out.println("! " + e); }
                System.out.println(p.screen());
                for (; shown < p.outside.size(); shown++) System.out.println("[to another app] " + p.outside.get(shown));
            }
        }
    }

    /** notif: lists them; notif N: taps one; notif N ACTION: taps its button. */
    private static void notif(Phone p, String[] a) throws Exception {
        List<Notification> ns = p.notifications();
        if (a.length == 1) {
            for (int i = 0; i < ns.size(); i++) {
                Notification n = ns.get(i);
                StringBuilder s = new StringBuilder(i + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) for (Notification.Action x : n.actions) s.append(" [").append(x.title).append(']');
                System.out.println(s);
            }
            return;
        }
        Notification n = ns.get(Integer.parseInt(a[1]));
        if (a.length == 2) { n.contentIntent.send(); return; }
        for (Notification.Action x : n.actions) if (x.title.toString().equals(a[2])) x.actionIntent.send();
    }
}
