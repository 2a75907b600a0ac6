/*
 * Tests Store, which keeps each friend's messages in an encrypted log under msgs/, and Attic,
 * which keeps attachments in encrypted files split into segments under att/. Both are keyed from
 * PairingTest.book().storeKey. Store is checked for hidden plaintext, unread counts, notes,
 * deletion, expiry purging, shredding, and Tampered on a wrong key or a flipped bit. Attic is
 * checked for reads at any offset, for adopt and export, and for damage to one segment failing
 * only the reads that touch it.
 */
package com.jalrenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class StoreAtticTest {
    @Test public void storeKeepsAnEncryptedLogPerFriend() throws Exception {
        File root = Files.createTempDirectory("st").toFile();
        FriendBook book = PairingTest.book();
        byte[] k = book.storeKey("f1");
        Store s = new Store(root);
        // The non-ASCII text checks the UTF-8 round trip; only this message is expected to count
        // as unread.
        Store.Msg in = new Store.Msg(true, "你好 secret"); in.read = false;
        Store.Msg out = new Store.Msg(false, "hi");
        Store.Msg img = new Store.Msg(true, ""); img.kind = Store.K_IMG; img.att = "att12345"; img.note = "a.jpg";
        s.append("f1", k, in); s.append("f1", k, out); s.append("f1", k, img);
        // The raw log, decoded as UTF-8, must not contain "secret", so the text is not stored as
        // plain bytes.
        assertFalse(new String(Files.readAllBytes(new File(root, "msgs/f1.log").toPath()), "UTF-8").contains("secret"));
        assertEquals(1, s.unread("f1", k));
        assertEquals("a.jpg", s.last("f1", k).note);
        assertTrue(s.hasMid("f1", k, out.id));
        s.markAllRead("f1", k);
        assertEquals(0, s.unread("f1", k));
        assertTrue(s.setNote("f1", k, out.id, "n"));
        // Index 1 is out, the second message appended.
        assertEquals("n", s.load("f1", k).get(1).note);          // a plain text keeps its note
        assertEquals("hi", s.deleteOne("f1", k, out.id).text);
        List<Store.Msg> left = s.load("f1", k);
        assertEquals(2, left.size());
        assertArrayEquals(in.id, left.get(0).id);
        // A key made for another friend, "f2", must fail as Tampered, just as damaged data does.
        assertThrows(Store.Tampered.class, () -> s.load("f1", book.storeKey("f2")));
        // Flips the lowest bit of the byte at offset 20 of the log; one changed bit is enough for
        // the whole load to be rejected.
        try (RandomAccessFile f = new RandomAccessFile(new File(root, "msgs/f1.log"), "rw")) { f.seek(20); int b = f.read(); f.seek(20); f.write(b ^ 1); }
        assertThrows(Store.Tampered.class, () -> s.load("f1", k));
    }

    @Test public void purgeExpiredDropsOnlyExpiredMessagesAndShredRemovesTheLog() throws Exception {
        File root = Files.createTempDirectory("st").toFile();
        byte[] k = PairingTest.book().storeKey("f1");
        Store s = new Store(root);
        Store.Msg due = new Store.Msg(true, "due"), later = new Store.Msg(true, "later"), never = new Store.Msg(true, "never");
        // With now = 100, due (exp 100) goes and later (exp 101) stays, so a message expiring
        // exactly now is purged; never keeps its default exp and is kept.
        due.exp = 100; later.exp = 101;
        s.append("f1", k, due); s.append("f1", k, later); s.append("f1", k, never);
        List<Store.Msg> dropped = s.purgeExpired("f1", k, 100);
        assertEquals(1, dropped.size());
        assertEquals("due", dropped.get(0).text);
        List<Store.Msg> left = s.load("f1", k);
        assertEquals("later", left.get(0).text);
        assertEquals("never", left.get(1).text);
        s.shred("f1");
        assertFalse(new File(root, "msgs/f1.log").exists());
        // A shredded log loads as an empty list rather than failing.
        assertTrue(s.load("f1", k).isEmpty());
    }

    @Test public void atticReadsAnyOffsetAndRefusesADamagedSegment() throws Exception {
        File root = Files.createTempDirectory("at").toFile();
        Attic a = new Attic(root);
        byte[] fk = a.key(PairingTest.book().storeKey("f1"), "att12345");
        // SEG + 5000 bytes need two segments, so the reads below cross their boundary.
        byte[] plain = Crypto.rnd(Attic.SEG + 5000);
        a.put("att12345", fk, plain);
        assertEquals(plain.length, a.plainSize("att12345"));
        // The 20 bytes from SEG - 10 are the last 10 of the first segment and the first 10 of the
        // second.
        assertArrayEquals(java.util.Arrays.copyOfRange(plain, Attic.SEG - 10, Attic.SEG + 10), a.read("att12345", fk, Attic.SEG - 10, 20));
        assertArrayEquals(plain, a.readAll("att12345", fk));
        File src = new File(root, "src.bin"); Files.write(src.toPath(), plain);
        a.adopt("att67890", fk, src);
        assertFalse(src.exists());
        File dest = new File(root, "out.bin");
        a.export("att67890", fk, dest);
        assertArrayEquals(plain, Files.readAllBytes(dest.toPath()));
        // The two stored attachments of plain.length bytes together take more than twice the plain
        // size on disk.
        assertTrue(a.used() > 2L * plain.length);
        try (RandomAccessFile f = new RandomAccessFile(new File(root, "att/att12345.bin"), "rw")) { f.seek(Attic.SEG + 100); int b = f.read(); f.seek(Attic.SEG + 100); f.write(b ^ 1); }
        // Bytes 0 to 99 lie in the first segment and still read back, while a read from SEG + 1
        // touches the damaged second segment and throws.
        assertArrayEquals(java.util.Arrays.copyOf(plain, 100), a.read("att12345", fk, 0, 100));
        assertThrows(IOException.class, () -> a.read("att12345", fk, Attic.SEG + 1, 10));
        // Overwrites the 4 bytes at offset 20 + SEG + 16 with the int 5, which the next line
        // expects to be taken as a segment length.
        try (RandomAccessFile f = new RandomAccessFile(new File(root, "att/att67890.bin"), "rw")) { f.seek(20 + Attic.SEG + 16); f.writeInt(5); }
        assertThrows(IOException.class, () -> a.export("att67890", fk, dest));   // a segment shorter than its tag
        a.shred("att12345");
        assertFalse(a.exists("att12345"));
    }
}
