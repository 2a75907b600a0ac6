package com.jalrenex.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.jalrenex.core.Directory;
import com.jalrenex.core.FriendBook;
import com.jalrenex.core.Identity;
import com.jalrenex.core.SSCNet;
import com.jalrenex.core.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SscApp extends Application {
/**
 * Null after a clean boot; holds the keystore-fallback warning, has network-start failures
 * appended after a newline, or holds the fatal boot message. It is volatile because the boot
 * thread writes it and other threads read it.
 */
public static volatile String bootError = null;
    public static SscApp I;
    public static Context ctx;

 /**
  * Calls mkdirs on every call; an existing directory just makes mkdirs return false, which is
  * ignored.
  */
 public File avatarDir() { File d = new File(getFilesDir(), "ssc/avatars"); d.mkdirs(); return d; }
    /**
     * Returns null for a null or empty id, so the avatar directory itself is never handed back as
     * a file.
     */
    public File avatarFile(String friendId) { return (friendId == null || friendId.isEmpty()) ? null : new File(avatarDir(),  friendId); }
    public File myAvatarFile() { return new File(avatarDir(), "av_me.png"); }

    /**
     * These fields stay null until boot assigns them, so callers such as setName and pokeNow
     * null-check them; configDir replaces dir.
     */
    public Identity id;
    public FriendBook book;
    public Store store;
    public SSCNet net;
    public Directory.Client dir;
    public String myName = "我";

    /**
     * notifyUi runs these listeners once boot finishes, whether it succeeded or failed.
     */
    public final ArrayList<Runnable> uiRefresh = new ArrayList<>();

    @Override public void onCreate() {
        super.onCreate();
        ctx = this;
        I = this;
        AppUi.tidyCallChannel(this);
        // Key-store and file work run off the main thread, so onCreate returns before any core
        // object exists.
        new Thread(this::boot, "ssc-boot").start();
    }


    private void boot() {
        try {
            File root = new File(getFilesDir(), "ssc"); root.mkdirs();

                // Removes leftover temporary cache files by prefix; a null listing or any other
                // error is absorbed by the empty catch.
                try { for (File cf : getCacheDir().listFiles()) { String cn = cf.getName(); if (cn.startsWith("play_") || cn.startsWith("view_") || cn.startsWith("vid_") || cn.startsWith("sv_") || cn.startsWith("rec_") || cn.startsWith("upd_")) MediaFiles.wipeAsync(cf); } } catch (Exception ex) { }

                byte[] master; File mf;
                try {
                    master = MasterKey.getOrCreate(this);
                    // A working keystore clears any earlier warning.
                    bootError = null;
                    mf = new File(root, "master.bin");
                    // Leftover file master key: the keystore takes it over as the master key (the friend
                    // book and the message keys derive from it), the identity is saved under it, then the file is wiped
                    if (mf.exists()) {
                        try {
                            // Only an exact 32-byte read counts as the legacy key; a shorter file
                            // leaves legacy null and skips re-encryption.
                            byte[] buf = new byte[32], legacy = null;
                            try (FileInputStream in = new FileInputStream(mf)) { if (in.read(buf) == 32) legacy = buf; }
                            if (legacy != null) {
                                File idf = new File(root, "idfile");
                                // Only a legacy key that opens idfile is taken over; idfile is then
                                // overwritten in place under the keystore-wrapped master.
                                if (idf.exists()) { try { Identity.load(idf, legacy).save(idf, master = MasterKey.getOrCreate(this, legacy.clone())); } catch (Exception ignored) { } }
                                // Zeroes the legacy key copy as soon as it has been used.
                                Arrays.fill(legacy, (byte) 0);
                            }
                        } catch (Exception ex) { }
                        MediaFiles.wipeAsync(mf);
                    }
                } catch (Exception ex) {
                    // Hardware keystore unusable: fall back to a file-based master key
                    bootError = "硬件密钥库不可用，已临时降级为文件主密钥——在此期间「拷走文件读不出」暂不成立，恢复后自动迁移：" + ex;
                    mf = new File(root, "master.bin");
                    // Creates the fallback key only once and syncs it to disk before the in-memory
                    // copy is zeroed.
                    if (!mf.exists()) { byte[] k = new byte[32]; new SecureRandom().nextBytes(k);
                        try (FileOutputStream out = new FileOutputStream(mf)) { out.write(k); out.getFD().sync(); } Arrays.fill(k, (byte) 0); }
                    master = new byte[32];
                    // A key shorter than 32 bytes throws, so the outer Throwable handler aborts
                    // the boot instead of running on a partial key.
                    try (FileInputStream in = new FileInputStream(mf)) { if (in.read(master) != 32) throw new IOException("主密钥文件不完整，拒绝以半截密钥启动"); }
                }
                File idf = new File(root, "idfile");
                // On first run a fresh identity is generated and saved under the master key; later
                // runs load it from idfile.
                id = idf.exists() ? Identity.load(idf, master) : Identity.generate();
                if (!idf.exists()) id.save(idf, master);
                // A saved name wins; otherwise myName() builds a default, e.g. an identity id
                // starting "ab12cd" gives "SSC-ab12".
                myName = getSharedPreferences("ssc", MODE_PRIVATE).getString("name", myName());

                book = new FriendBook(new File(root, "friends.enc"), master);
                store = new Store(root);
                net = new SSCNet(id, myName, book, store, root, new AppUi(this));
                // A network start failure does not stop the boot, so event wiring and the
                // directory still run.
                try { net.start(); } catch (Exception ne) { bootError = (bootError==null?"":bootError+"\n")+"网络层启动失败："+ne; }
                wireNetEvents();
                dirStartIfNeeded();

        } catch (Throwable t) {
            // Catches Throwable, so Errors also end here; the message and stack trace are also
            // written to boot_error.txt.
            bootError = "启动失败：" + t + "\n" + Log.getStackTraceString(t);
            try { FileWriter fw = new FileWriter(new File(getFilesDir(), "ssc/boot_error.txt")); fw.write(bootError); fw.close(); } catch (IOException ignored) {}
            Log.e("SSC", "boot failed", t);
        }
        // Listeners run on the boot thread, not the UI thread.
        notifyUi();
    }

    /**
     * Uses the first four characters of the identity id.
     */
    private String myName() { return "SSC-" + (id == null ? "用户" : id.id().substring(0, 4)); }

    /**
     * Captures the SSCNet present at call time. It pulses it on screen-on, on default-network
     * availability or link changes, and from a three-minute poll that fires only when the
     * signature changed.
     */
    private void wireNetEvents() {
        final SSCNet n = net;
        if (n == null) return;
        try {
            // The receiver pulses on the thread that delivers the broadcast, unlike the network
            // callbacks, which use pulseAsync.
            registerReceiver(new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { try { n.pulse(SSCNet.netSig()); } catch (Exception ex) { } } },
                new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Exception ex) { }
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network nw) { pulseAsync(n); }
                public void onLinkPropertiesChanged(Network nw, LinkProperties lp) { pulseAsync(n); }
            });
        } catch (Exception ex) { }
        // Empty signatures are skipped, and last starts empty, so the first non-empty signature
        // always pulses; e.g. polls giving "A", "A", "B" pulse twice.
        new Thread(() -> { String last = "";
            while (true) {
                try { Thread.sleep(180000); } catch (InterruptedException ex) { return; }
                try { String s = SSCNet.netSig();
                    if (s.isEmpty()) continue;
                    if (s.equals(last)) continue;
                    last = s;
                    n.pulse(s);
                } catch (Exception ex) { } } }, "ssc-netsig-watch").start();
    }

    /**
     * Starts a fresh thread for each event.
     */
    private static void pulseAsync(final SSCNet n) { new Thread(() -> { try { n.pulse(SSCNet.netSig()); } catch (Exception ex) { } }, "ssc-pulse").start(); }

    /**
     * The preference write is asynchronous; a running SSCNet gets the new name immediately.
     */
    public void setName(String name) {
        myName = name; getSharedPreferences("ssc", MODE_PRIVATE).edit().putString("name", name).apply();
        SSCNet n = net;
        if (n != null) n.setName(name);
    }

    /**
     * Returns empty when no host is stored; otherwise "host:port" plus the first 8 characters of
     * the identity id.
     */
    public String dirCfgSummary() {
        SharedPreferences ps = getSharedPreferences("ssc", MODE_PRIVATE);
        String h = ps.getString("dir.host", "");
        if (h.isEmpty()) return "";
        return h + ":" + ps.getInt("dir.port", 46812) + "  账号 " + (id == null ? "?" : id.id().substring(0,8)+"…（SSC ID）");
    }

    /**
     * Stops and drops the old client before saving, then dirStartIfNeeded reads the settings back
     * from preferences.
     */
    public void configDir(String host, int port, String user, String pass) {
        if (dir != null) { dir.stop(); }
        dir = null;
        SharedPreferences.Editor e = getSharedPreferences("ssc", MODE_PRIVATE).edit();
        e.putString("dir.host", host).putInt("dir.port", port).putString("dir.user", user).putString("dir.pass", pass).apply();
        dirStartIfNeeded();
    }

    private boolean dirLoops;
    void dirStartIfNeeded() {
        SharedPreferences ps = getSharedPreferences("ssc", MODE_PRIVATE);
        final String dhost = ps.getString("dir.host", "");
        // With no host, SSCNet's directory signalling is cleared; with no identity yet, nothing
        // changes.
        if (dhost.isEmpty() || id == null) { if (dhost.isEmpty() && net != null) net.dirSignaling = null; return; }
        boolean isIp = dhost.matches("[0-9.]+") || dhost.matches("[0-9a-fA-F:]+") && dhost.contains(":");
        File pinf = new File(getFilesDir(), "ssc/dir-" + dhost + ".pin");
        // A bare IP address needs a pinned certificate before connecting
        if (isIp && !(pinf.exists() && pinf.length() > 0)) return;
        // The port defaults to 46812. The account is the identity id, and the name is read through
        // a lambda so later setName calls are seen.
        dir = new Directory.Client(dhost, ps.getInt("dir.port", 46812),
                id.id(), ps.getString("dir.pass", ""), id, () -> myName,
                pinf, null, m -> Log.i("SSC-DIR", m));
        dir.start();
        // Started once: the network-switch callback and the poke loop read dir afresh, so they serve
        // every later client too.
        boolean first = !dirLoops; dirLoops = true;
        if (first) watchNetworkSwitch();
        // Callbacks use this fixed client instance, while they read net afresh each time they run.
        final Directory.Client dirc = dir;
        if (net != null) { net.dirSignaling = dirc;
            dirc.onPunchGo = args -> { SSCNet n = net; if (n != null) n.punchGo(args); };
            dirc.extraSelfAddrs = () -> { SSCNet n = net; return n == null ? "" : n.selfChatAddrs(); };
            // Passes route elements 0, 1 and 2, plus element 4 when the route has more than four
            // elements; element 3 is not passed.
            dirc.onDialGo = (otherId, route) -> { SSCNet n = net; if (n != null) n.dialGo(otherId, route[0], route[1], route[2], route.length > 4 ? route[4] : ""); };
            dirc.onDialDead = (otherId, code) -> { SSCNet n = net; if (n != null) n.dialDead(otherId, code); CallEngine ce = CallEngine.inst(); if (ce != null) ce.serverDied(otherId, code); };
            net.dialAckSend = (peerId, ack) -> { if (dirc != null) dirc.sendDialAck(peerId, ack); };
            net.dirDialAsk = peerId -> dirc != null && dirc.sendDialAsk(peerId);
            net.onSendQZombie = peerId -> { CallEngine ce = CallEngine.inst(); if (ce != null) ce.uplinkJam(peerId); };
            net.addrRevoked = () -> new Thread(() -> { if (dirc != null) { try { dirc.loginNow(); } catch (Exception ex) { } } pokeNow(); }, "addr-revoke").start();
            net.srvKnock = line -> new Thread(() -> {
                if (dirc == null) return;
            try {
                String[] a = line.trim().split(" ");
                // Acts only when the second token matches this account, ignoring case, and the
                // third equals the current UDP token; e.g. "X alice tok" with user alice and token
                // tok triggers a poke.
                if (a.length >= 3 && a[1].equalsIgnoreCase(dirc.user) && a[2].equals(dirc.udpToken)) {
                    Log.i("SSC-NET", "服务器问活炮到货（有人找我）——立刻亮牌回话");
                    pokeNow();
                    // If the client is offline, it logs in and pokes again so the server sees the
                    // fresh login.
                    if (!dirc.online) { dirc.loginNow(); pokeNow(); }
                } } catch (Exception ignore) { }
        }, "srv-knock").start();
            net.dirUdpQuery = (fid, cb) -> new Thread(() -> {
                if (dirc == null) return;
                // Waits up to 8000 ms; the callback gets the first two elements only for a
                // non-null answer.
                try { String[] r = dirc.udpQuery(fid, 8000); if (r != null) cb.accept(r[0], r[1]); }
                catch (Exception ex) { }
            }, "udp-query").start();
        }
            // Checks every 4 s. Because lastReg starts at 0, the first check pokes; after that,
            // when Directory.urgent() is false, the next poke comes once 25 s have passed, i.e. at
            // the 28 s check.
            if (first) new Thread(() -> {
                long lastReg = 0;
                while (true) {
                    try { Thread.sleep(4000); } catch (InterruptedException ex) { return; }
                    long now = System.currentTimeMillis();
                    if (!Directory.urgent() && now - lastReg < 25000) continue;
                    pokeNow(); lastReg = now;
                }
            }, "udp-poke").start();
    }

void pokeNow() {
        try {
            Directory.Client dc = dir; SSCNet n = net;
            // Does nothing until the client holds a UDP token.
            if (dc == null || n == null || dc.udpToken.isEmpty()) return;
            String pkt = "SSCU1 " + dc.user + " " + dc.udpToken;
            // The same "SSCU1 <user> <token>" packet goes to the directory port and the port above
            // it.
            n.sendUdpPoke(dc.host, dc.port, pkt);
            n.sendUdpPoke(dc.host, dc.port + 1, pkt);
            Log.i("SSC-NET", "已向服务器亮新门牌（UDP 账本即时刷新）");
        } catch (Exception e) { }
    }

    private void watchNetworkSwitch() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                // SSCNet and the call engine react at once; re-login and the poke wait 5 s after
                // that.
                public void onAvailable(Network network) {
                    Log.i("SSC-NET", "网络变了，立刻重建好友线（报新地址缓 5 秒）");
                    new Thread(() -> {
                        SSCNet n = net; if (n != null) n.networkChanged();
                        CallEngine ce = CallEngine.inst(); if (ce != null) ce.netFlap();
                        try { Thread.sleep(5000); } catch (InterruptedException ex) { return; }
                        try { Directory.Client dc = dir; if (dc != null) dc.loginNow(); } catch (Exception ex) { }
                        pokeNow();
                    }).start();
                }
            });
        } catch (Exception e) {
            Log.w("SSC-NET", "换网监视装不上: " + e);
        }
    }

/**
 * Iterates over a copy, so listeners may add or remove entries from uiRefresh while it runs.
 */
public void notifyUi() { for (Runnable r : new ArrayList<>(uiRefresh)) r.run(); }

    /**
     * Keeps a random 32-byte master key in preferences, encrypted with an AES-256-GCM key held
     * under an AndroidKeyStore alias. The first call generates both keys.
     */
    public static final class MasterKey {
        private static final String KS = "AndroidKeyStore", ALIAS = "ssc-mk-wrap", PREF = "ssc_mk";
        public static byte[] getOrCreate(Context c) throws Exception { return getOrCreate(c, null); }
        /** With keep, that key is wrapped and saved in place of any saved one. */
        static byte[] getOrCreate(Context c, byte[] keep) throws Exception {
            KeyStore ks = KeyStore.getInstance(KS); ks.load(null);
            SecretKey wrap;
            if (!ks.containsAlias(ALIAS)) {
                KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
                kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256).build());
                wrap = kg.generateKey();
            } else {
                wrap = (SecretKey) ks.getKey(ALIAS, null);
            }
            SharedPreferences ps = c.getSharedPreferences("ssc", Context.MODE_PRIVATE);
            String saved = ps.getString(PREF, null);
            if (saved != null && keep == null) {
                // Stored blob: 12-byte GCM IV followed by the wrapped master key
                byte[] blob = Base64.decode(saved, Base64.NO_WRAP);
                // Uses a 128-bit tag. A failure to decrypt throws out of getOrCreate, which sends
                // boot to the file fallback.
                byte[] iv = Arrays.copyOfRange(blob, 0, 12), ct = Arrays.copyOfRange(blob, 12, blob.length);
                Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", KS);
                dec.init(Cipher.DECRYPT_MODE, wrap, new GCMParameterSpec(128, iv));
                return dec.doFinal(ct);
            }
            byte[] mk = keep; if (mk == null) { mk = new byte[32]; new SecureRandom().nextBytes(mk); }
            Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", KS);
            // The keystore picks the IV; it is read back after encryption and stored in front of
            // the ciphertext.
            enc.init(Cipher.ENCRYPT_MODE, wrap);
            byte[] ct = enc.doFinal(mk), iv = enc.getIV();
            byte[] blob = new byte[iv.length + ct.length]; System.arraycopy(iv, 0, blob, 0, iv.length); System.arraycopy(ct, 0, blob, iv.length, ct.length);
            // Written synchronously: data is saved under the key right after this returns.
            ps.edit().putString(PREF, Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
            return mk;
        }
    }
}
