/*
 * The friend list and its event log in one file, encrypted under the master key and rewritten
 * through a temp file on every change. Each friend keeps the keys it paired with; storeKey derives
 * the per-friend key for its message log and attachments from the master key, so nothing else needs
 * storing for it. Methods synchronize on the book.
 */
package com.jalrenex.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 好友簿（friends.enc，主密钥加密）。 */
public final class FriendBook {
    private static final byte[] AAD = "ssc-friends-v1".getBytes(StandardCharsets.UTF_8);
    private static final int MAX_EVENTS = 500;

    public static final class Friend {
        public String id, name, ep = "";
        public byte[] ed, x;
        public boolean verified;
    }

    /** One entry of the kept log of security and pairing events. */
    public static final class Event {
        public long ts; public String type, fid, detail;
    }

    private final File file;
    private final byte[] master;
    private final Map<String, Friend> friends = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();

    public FriendBook(File file, byte[] master) throws IOException {
        this.file = file; this.master = master.clone();
        if (!file.exists()) return;
        try {
            Bin.R r = new Bin.R(Crypto.decrypt(this.master, Files.readAllBytes(file.toPath()), AAD));
            r.u8();
            for (int n = r.u16(); n > 0; n--) {
                Friend f = new Friend();
                f.id = r.str(); f.ed = r.bytes(); f.x = r.bytes(); f.name = r.str(); f.ep = r.str(); f.verified = r.u8() == 1;
                friends.put(f.id, f);
            }
            for (int n = r.u16(); n > 0; n--) {
                Event e = new Event();
                e.ts = r.u64(); e.type = r.str(); e.fid = r.str(); e.detail = r.str();
                events.add(e);
            }
        } catch (GeneralSecurityException e) { throw new IOException("friends.enc: wrong key or damaged", e); }
    }

    public synchronized Friend get(String id) { return id == null ? null : friends.get(id); }

    public synchronized List<Friend> all() { return new ArrayList<>(friends.values()); }

    public synchronized List<Event> events() { return new ArrayList<>(events); }

    public synchronized void add(String id, byte[] ed, byte[] x, String name, boolean verified) {
        Friend f = friends.computeIfAbsent(id, k -> new Friend());
        f.id = id; f.ed = ed; f.x = x; f.name = name == null ? "" : name; f.verified = verified;
        save();
    }

    public synchronized void setEp(String id, String ep) {
        Friend f = friends.get(id);
        if (f == null || ep == null || ep.equals(f.ep)) return;
        f.ep = ep; save();
    }

    /** Closes the friend's current pairing (it is no longer verified) and logs why. */
    public synchronized void seal(String id, String reason) {
        Friend f = friends.get(id);
        if (f != null) f.verified = false;
        event("SEAL", id, reason);
    }

    public synchronized void event(String type, String fid, String detail) {
        Event e = new Event();
        e.ts = System.currentTimeMillis(); e.type = type; e.fid = fid == null ? "" : fid; e.detail = detail == null ? "" : detail;
        events.add(e);
        while (events.size() > MAX_EVENTS) events.remove(0);
        save();
    }

    /** Key of this friend's Store log and Attic files. */
    public byte[] storeKey(String fid) { return Crypto.hkdf(null, master, "ssc-store|" + fid, 32); }

    private void save() {
        ByteWriter w = new ByteWriter().u8(1).u16(friends.size());
        for (Friend f : friends.values()) w.str(f.id).bytes(f.ed).bytes(f.x).str(f.name).str(f.ep == null ? "" : f.ep).u8(f.verified ? 1 : 0);
        w.u16(events.size());
        for (Event e : events) w.u64(e.ts).str(e.type).str(e.fid).str(e.detail);
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), Crypto.encrypt(master, w.toBytes(), AAD));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }
}
