/*
 * Keeps one encrypted, append-only message log per friend in the "msgs" folder under the data
 * directory, where each record is a 4-byte length followed by the encrypted, serialized Msg. load
 * decrypts and replays the whole file, and append adds one record at the end. Every change (read
 * flags, notes, deletions, expiry) loads the full list, edits it in memory and either rewrites it
 * through a temp file or shreds the log when nothing is left. Public methods synchronize on the
 * instance, so each load-modify-rewrite runs without interleaving inside one process.
 */
package com.jalrenex.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 加密追加式消息库。每个好友一个文件，格式：[len][enc(payload)]...
 *  - load 逐条重放（截断的尾部安静丢弃）、append 追加一条。
 *  - 删除/过期：旧文件覆写清理后重写。
 *  - payload 含扩展字段（id/kind/att/note/exp）。
 */
public final class Store {
    public static final int K_TXT = 0, K_IMG = 1, K_VID = 2, K_FILE = 3, K_AUDIO = 4, K_STICKER = 5, K_CALL = 6;

    private final File dir;
    private final File masterDir;

    public Store(File dataDir) { this.dir = new File(dataDir, "msgs"); this.masterDir = dataDir; dir.mkdirs(); }

    private File fileOf(String fid) { return new File(dir, fid + ".log"); }

    public static final class Msg {
        /**
         * A new Msg gets 16 random id bytes, and deser replaces them with the stored id.
         */
        public byte[] id = Crypto.rnd(16);
        public long ts; public boolean inbox; public boolean read = true;
        public String text;
        public int kind = K_TXT; public String att; public String note; public long exp /*到期 ts(s)，0=无*/;
        public Msg() {}
        public Msg(boolean inb, String t) { inbox = inb; text = t; ts = System.currentTimeMillis() / 1000; }
        public boolean media() { return kind != K_TXT && att != null; }
    }

    /**
     * Picks the short layout only for a TXT message with no attachment, no note and exp 0. deser
     * tells the two layouts apart by whether input remains after the text, so the long layout is
     * used even for a text message with exp set or a note.
     */
    private static byte[] ser(Msg m) {
        if (m.kind == K_TXT && m.att == null && m.note == null && m.exp == 0) // 纯文本：旧 payload 格式
            return new ByteWriter().bytes(m.id).u32(m.ts).u8(m.inbox ? 1 : 0).u8(m.read ? 1 : 0).str(m.text).toBytes();
        return new ByteWriter().bytes(m.id).u32(m.ts).u8(m.inbox ? 1 : 0).u8(m.read ? 1 : 0)
                .str(m.text).u8(m.kind).str(m.att == null ? "" : m.att).str(m.note != null ? m.note : "").u32(m.exp).toBytes();
    }

    private static Msg deser(byte[] b) {
        Bin.R r = new Bin.R(b); Msg m = new Msg();
        m.id = r.bytes(); m.ts = r.u32(); m.inbox = r.u8() == 1; m.read = r.u8() == 1; m.text = r.str();
        // The long layout writes a missing att or note as an empty string, so an empty string
        // reads back as null.
        if (!r.eof()) { m.kind = r.u8(); String a = r.str(); m.att = a.isEmpty() ? null : a; String nt = r.str(); m.note = nt.isEmpty() ? null : nt; m.exp = r.u32(); }
        return m;
    }

    /**
     * Returns an empty list when there is no file. A cut-off length or body at the end stops the
     * loop and keeps the records read so far. A record that fails to decrypt or parse throws
     * Tampered, and other IO errors are wrapped.
     */
    public synchronized List<Msg> load(String fid, byte[] key) {
        List<Msg> list = new ArrayList<>(); File f = fileOf(fid); if (!f.exists()) return list;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            while (true) {
                int len; try { len = in.readInt(); } catch (EOFException e) { break; }
                byte[] enc = new byte[len]; try { in.readFully(enc); } catch (EOFException e) { break; }
                byte[] plain; try { plain = Crypto.decrypt(key, enc, null); } catch (Exception e) { throw new Tampered(fid); }
                try { list.add(deser(plain)); } catch (Exception e) { throw new Tampered(fid); }
            }
        } catch (Tampered t) { throw t; } catch (IOException e) { throw new RuntimeException(e); }
        return list;
    }

    /** 按消息 id 查重：已有同 id 返回 true；读取失败视为不存在 */
    public boolean hasMid(String fid, byte[] key, byte[] mid) {
        // Any failure, including Tampered, is reported as false. The nested load re-enters the
        // same monitor.
        synchronized (this) { try { for (Msg m : load(fid, key)) if (Arrays.equals(m.id, mid)) return true; } catch (Exception ignore) {} return false; }
    }

    public synchronized void append(String fid, byte[] key, Msg m) {
        try {
            byte[] payload = ser(m); byte[] enc = Crypto.encrypt(key, payload, null);
            // Append mode creates the file on first use and leaves existing records untouched.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileOf(fid), true))) {
                out.writeInt(enc.length); out.write(enc);
            }
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public synchronized void markAllRead(String fid, byte[] key) {
        List<Msg> all = load(fid, key); boolean ch = false;
        for (Msg m : all) if (!m.read) { m.read = true; ch = true; }
        // The file is rewritten only when at least one flag changed.
        if (ch) rewrite(fid, key, all);
    }

    /**
     * Counts only received messages that are unread; sent messages are ignored.
     */
    public synchronized int unread(String fid, byte[] key) { int n = 0; for (Msg m : load(fid, key)) if (m.inbox && !m.read) n++; return n; }

    public synchronized Msg last(String fid, byte[] key) { List<Msg> a = load(fid, key); return a.isEmpty() ? null : a.get(a.size() - 1); }

    private synchronized void rewrite(String fid, byte[] key, List<Msg> list) {
        // The whole list is re-encrypted into a ".tmp" sibling, and overwrite then puts it in
        // place of the log.
        File tmp = new File(fileOf(fid).getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            for (Msg m : list) { byte[] enc = Crypto.encrypt(key, ser(m), null); out.writeInt(enc.length); out.write(enc); }
        } catch (Exception e) { throw new RuntimeException(e); }
        overwrite(fileOf(fid), tmp);
    }

    public synchronized boolean setNote(String fid, byte[] key, byte[] id, String note) {
        List<Msg> all = load(fid, key); boolean ch = false;
        // Every record with a matching id is updated, and the return value says whether any
        // matched.
        for (Msg m : all) if (Arrays.equals(m.id, id)) { m.note = note; ch = true; }
        if (ch) rewrite(fid, key, all); return ch;
    }

    /** 单删：取走该 id 消息并安全重写；返回被删消息，不存在返回 null */
    public synchronized Msg deleteOne(String fid, byte[] key, byte[] id) {
        List<Msg> all = load(fid, key); Msg removed = null; List<Msg> keep = new ArrayList<>();
        // Only the first matching id is removed, and later duplicates are kept.
        for (Msg m : all) { if (removed == null && Arrays.equals(m.id, id)) removed = m; else keep.add(m); }
        // When the last message is removed, the log is shredded instead of being rewritten as an
        // empty file.
        if (removed != null) { if (keep.isEmpty()) deleteLog(fid); else rewrite(fid, key, keep); }
        return removed;
    }

    /** 取走 exp>0&&exp<=now 的消息，安全重写；返回过期消息 */
    public synchronized List<Msg> purgeExpired(String fid, byte[] key, long now) {
        List<Msg> all = load(fid, key); List<Msg> keep = new ArrayList<>(), dead = new ArrayList<>();
        // exp and now are compared in the same unit, seconds from Msg. For example, exp=100 with
        // now=100 is expired, and exp=0 never expires.
        for (Msg m : all) { if (m.exp > 0 && m.exp <= now) dead.add(m); else keep.add(m); }
        if (!dead.isEmpty()) { if (keep.isEmpty()) deleteLog(fid); else rewrite(fid, key, keep); }
        return dead;
    }

    /** 覆写 3 轮后删除好友消息文件（粉碎） */
    private synchronized void deleteLog(String fid) {
        File f = fileOf(fid); if (!f.exists()) return; long len = f.length();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            byte[] junk = Crypto.rnd(4096);
            // The same random 4096-byte block is written three times over the file's length, and
            // the last chunk is trimmed. A 10000-byte file gets writes at 0, 4096 and 8192, the
            // last of 1808 bytes. IO errors are ignored, and the file is still deleted.
            for (int pass = 0; pass < 3; pass++) for (long pos = 0; pos < len; pos += junk.length) { raf.seek(pos); raf.write(junk, 0, (int)Math.min(junk.length, len - pos)); }
        } catch (IOException ignore) {}
        f.delete();
    }

    /** 覆写 3 轮后删除好友消息文件，幂等，异常吞 */
    public synchronized void shred(String fid) {
        // Returns early when the file is missing, so repeated calls have no effect.
        File f = fileOf(fid); if (!f.exists()) return; long len = f.length();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            byte[] junk = Crypto.rnd(4096);
            for (int pass = 0; pass < 3; pass++) for (long pos = 0; pos < len; pos += junk.length) { raf.seek(pos); raf.write(junk, 0, (int)Math.min(junk.length, len - pos)); }
        } catch (IOException ignore) {}
        f.delete();
    }

    private static void overwrite(File dst, File tmp) {
        if (dst.exists()) { long len = dst.length();
            try (RandomAccessFile raf = new RandomAccessFile(dst, "rw")) {
                byte[] junk = Crypto.rnd(4096);
                for (int pass = 0; pass < 3; pass++) for (long pos = 0; pos < len; pos += junk.length) { raf.seek(pos); raf.write(junk, 0, (int)Math.min(junk.length, len - pos)); }
                // Flushes the overwritten bytes to the device before the old file is deleted and
                // the temp file is renamed over it.
                raf.getFD().sync();
            } catch (IOException ignore) {}
            dst.delete(); }
        tmp.renameTo(dst);
    }

    /**
     * Holds the friend id whose log failed to decrypt or parse.
     */
    public static final class Tampered extends RuntimeException { public final String friendId; Tampered(String f) { super("消息库认证失败（疑似被篡改）: " + f); friendId = f; } }
}
