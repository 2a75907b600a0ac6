/*
 * Stores attachments encrypted in their own att directory and reads them back either whole or at
 * any byte offset. A blob is a 16-byte random salt followed by segments, each a 4-byte big-endian
 * ciphertext length and the ciphertext of up to SEG plaintext bytes. The per-attachment key from
 * key() is mixed with the blob's salt by kdf(), and each segment is sealed under that key with an
 * IV built from its index. Since every segment except the last holds exactly SEG plaintext bytes,
 * read() can map a plaintext offset straight to a segment and skip there by walking the length
 * headers.
 */
package com.jalrenex.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * 附件的加密存储（独立目录 att/）。
 *
 * <p>文件格式：16B 随机盐 + 若干分段，每段为 4B 长度 + 密文；分段单位为 {@link #SEG}，支持随机访问读取。</p>
 */
public final class Attic {

    /** 每段密文相对明文多出的字节数（认证标签）。 */
    private static final int OVER = 16;
    public static final int SEG = 1048576;

    /**
     * Holds the *.bin blobs; the tmp subdirectory holds *.part staging files.
     */
    private final File root;   // att/
    private final File tmp;    // att/tmp

    public Attic(File root) {
        this.root = new File(root, "att");
        this.tmp = new File(this.root, "tmp");
        this.root.mkdirs();
        this.tmp.mkdirs();
        // Any staging files left in tmp from an earlier run are shredded on every construction.
        wipeTmp();
    }

    /** 派生附件文件密钥。 */
    public byte[] key(byte[] txKey, String attId) {
        // Binds the file key to the attachment id, so two attachments under the same txKey never
        // share a key.
        return Crypto.hkdf(null, txKey, "att-v1|" + attId, 32);
    }

    // -------- 路径 --------

    private File binFile(String attId) {
        // Validating the id first keeps it from naming anything outside the att directory.
        safe(attId);
        return new File(root, attId + ".bin");
    }

    /** 暂存文件路径。 */
    public File tmpFor(String attId) {
        safe(attId);
        return new File(tmp, attId + ".part");
    }

    // -------- 写入：明文源 → 加密分段存储 --------

    /** 把一个明文源文件加密为 blob（自带随机 16B 盐前缀），单遍分段写入；成功后擦除明文源。 */
    public void adopt(String attId, byte[] fk, File src) throws IOException {
        File out = binFile(attId);
        // A fresh salt per blob gives each blob its own segment key, so restarting the IV counter
        // at segment 0 does not repeat an IV under one key.
        byte[] nonce = Crypto.rnd(16);
        try (InputStream is = new BufferedInputStream(new FileInputStream(src));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            os.write(nonce);
            byte[] buf = new byte[SEG];
            long seg = 0;
            // readFully only returns less than SEG at end of input, which keeps every segment but
            // the last full. An empty source produces no segment, leaving a blob of just the salt.
            for (int n; (n = readFully(is, buf)) > 0; seg++) {
                writeSeg(os, kdf(fk, nonce), seg, buf, n);
                os.flush();
            }
        }
        // Reached only when every segment was written; on an exception the plaintext source is
        // left in place.
        shredFile(src);
    }

    /** 把内存中的明文加密存入（空明文也写出一个空段）。 */
    public void put(String attId, byte[] fk, byte[] plain) throws IOException {
        byte[] nonce = Crypto.rnd(16);
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(binFile(attId)))) {
            os.write(nonce);
            long seg = 0;
            int off = 0;
            // An empty array still writes one segment whose ciphertext is only the tag; the break
            // then ends the loop because n stays 0.
            while (off < plain.length || seg == 0) {
                int n = Math.min(SEG, plain.length - off);
                // When a single segment covers the whole array, the array is passed as is rather
                // than copied.
                byte[] buf = (off == 0 && n == plain.length) ? plain : Arrays.copyOfRange(plain, off, off + n);
                writeSeg(os, kdf(fk, nonce), seg++, buf, n);
                off += n;
                if (plain.length == 0) break;
            }
        }
    }

    // -------- 读取（随机访问 / 导出）--------

    public boolean exists(String attId) {
        return binFile(attId).exists();
    }

    public long size(String attId) {
        // Size on disk, including the salt and the length headers, not the plaintext size; -1
        // means there is no blob.
        return binFile(attId).exists() ? binFile(attId).length() : -1;
    }

    /** 密文 blob 的明文总大小（遍历分段头累加，不解密）；失败/格式异常返回 -1。 */
    public long plainSize(String attId) {
        File f = binFile(attId);
        if (!f.exists()) return -1;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long off = 16, sum = 0;
            while (off + 4 <= raf.length()) {
                raf.seek(off);
                int n = readSegLen(raf);
                // Each ciphertext is its plaintext plus OVER bytes, so 1,000,016 counts as
                // 1,000,000; a header shorter than that means the format is broken.
                if (n < OVER) return -1;
                sum += n - OVER;
                off += 4 + n;
            }
            return sum;
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] kdf(byte[] fk, byte[] salt) {
        return Crypto.hkdf(null, fk, "att-seg|" + Crypto.hex(salt), 32);
    }

    /** 读取 [offset, offset+len) 的明文（跨段自动处理）。 */
    public byte[] read(String attId, byte[] fk, long offset, int len) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(binFile(attId), "r")) {
            byte[] fk2 = kdf(fk, readSalt(raf));
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, SEG));
            long pos = offset;
            while (len > 0) {
                long seg = pos / SEG;
                // Works because earlier segments are exactly SEG long: offset 1048580 gives
                // segment 1, byte 4 within it.
                int within = (int) (pos % SEG);
                if (seekToSeg(raf, seg) < 0) break;
                int segLen = readSegLen(raf);
                byte[] buf = new byte[segLen];
                raf.readFully(buf);
                byte[] plain = dec(fk2, seg, buf);
                int take = Math.min(len, plain.length - within);
                // An offset at or past the end of the last segment ends the read early, so the
                // result can be shorter than len.
                if (take <= 0) break;
                out.write(plain, within, take);
                pos += take;
                len -= take;
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException("\u9644\u4ef6\u8ba4\u8bc1\u5931\u8d25\uff08\u53ef\u80fd\u88ab\u7be1\u6539\uff09", e);
        }
    }

    /** 读取整份明文（调用方应尽快丢弃以免驻留内存）。 */
    public byte[] readAll(String attId, byte[] fk) throws IOException {
        // Reads until the last segment runs out, so the large len only works as an upper bound.
        return read(attId, fk, 0, 1073741823);
    }

    /** 流式导出明文到指定文件。 */
    public void export(String attId, byte[] fk, File dest) throws IOException {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
             RandomAccessFile raf = new RandomAccessFile(binFile(attId), "r")) {
            byte[] fk2 = kdf(fk, readSalt(raf));
            // Runs until seekToSeg finds no segment with that index; a segment that fails
            // authentication aborts the export with an IOException.
            for (long seg = 0; seekToSeg(raf, seg) >= 0; seg++) {
                int segLen = readSegLen(raf);
                byte[] buf = new byte[segLen];
                raf.readFully(buf);
                os.write(dec(fk2, seg, buf));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("\u9644\u4ef6\u8ba4\u8bc1\u5931\u8d25\uff08\u53ef\u80fd\u88ab\u7be1\u6539\uff09", e);
        }
    }

    // -------- 销毁 / 统计 --------

    public void shred(String attId) {
        shredFile(binFile(attId));
        shredFile(tmpFor(attId));
    }

    public long used() {
        long s = 0;
        File[] fs = root.listFiles();
        // Only blobs in the root count; staging files in tmp are left out.
        if (fs != null) for (File f : fs) if (f.isFile() && f.getName().endsWith(".bin")) s += f.length();
        return s;
    }

    private void wipeTmp() {
        File[] fs = tmp.listFiles();
        if (fs != null) for (File f : fs) shredFile(f);
    }

    // -------- 内部：分段格式 --------

    private static void writeSeg(OutputStream os, byte[] fk2, long seg, byte[] plain, int n) throws IOException {
        byte[] data = (n == plain.length) ? plain : Arrays.copyOf(plain, n);
        byte[] ct;
        try {
            ct = Crypto.encryptAt(fk2, iv(seg), data, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The length header is the ciphertext length, plaintext plus tag, which is what readSegLen
        // and plainSize expect.
        os.write(Bin.u32(ct.length));
        os.write(ct);
    }

    /**
     * Walks the headers from the end of the salt, so reaching segment k costs k header reads. On
     * success it leaves the pointer on that segment's length header; it returns -1 when the
     * headers run past the end of the file.
     */
    private static long seekToSeg(RandomAccessFile raf, long seg) throws IOException {
        long off = 16;
        for (long i = 0; i < seg; i++) {
            if (off + 4 > raf.length()) return -1;
            raf.seek(off);
            int n = readSegLen(raf);
            off += 4 + n;
            if (off > raf.length()) return -1;
        }
        if (off >= raf.length()) return -1;
        raf.seek(off);
        return off;
    }

    private static int readSegLen(DataInput in) throws IOException {
        int n = in.readInt();
        // Rejecting zero, negative and oversized lengths stops a damaged header from driving a
        // large allocation or a bad seek.
        if (n <= 0 || n > 1048640) throw new IOException("bad seg len " + n);
        return n;
    }

    /** 填满 buf（或到 EOF），返回读取字节数。 */
    private static int readFully(InputStream is, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = is.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }

    private static byte[] dec(byte[] fk2, long seg, byte[] ct) throws GeneralSecurityException {
        return Crypto.decryptAt(fk2, iv(seg), ct, null);
    }

    private static byte[] iv(long seg) {
        byte[] iv = new byte[12];
        // The index goes big-endian into the last 8 bytes and the first 4 stay zero: segment 1
        // gives eleven zero bytes then 01.
        for (int i = 0; i < 8; i++) iv[iv.length - 1 - i] = (byte) (seg >>> (8 * i));
        return iv;
    }

    private static byte[] readSalt(RandomAccessFile raf) throws IOException {
        raf.seek(0);
        byte[] s = new byte[16];
        raf.readFully(s);
        return s;
    }

    private static void safe(String id) {
        // Allows 8 to 64 letters, digits, underscores or hyphens, so no separator or dot can reach
        // a path.
        if (id == null || !id.matches("[A-Za-z0-9_-]{8,64}")) throw new IllegalArgumentException("bad att id");
    }

    /** 随机覆写 3 遍后删除（尽力而为）。 */
    static void shredFile(File f) {
        if (f == null || !f.exists()) return;
        final long len = f.length();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // The same random block is written over the whole length on each pass; I/O errors are
            // ignored and the delete is attempted regardless.
            byte[] junk = Crypto.rnd(4096);
            for (int pass = 0; pass < 3; pass++) {
                for (long off = 0; off < len; off += junk.length) {
                    raf.seek(off);
                    raf.write(junk, 0, (int) Math.min(junk.length, len - off));
                }
            }
        } catch (IOException ignored) {
        }
        f.delete();
    }
}
