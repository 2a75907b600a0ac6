/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads the package
 * into memory, verifies its SHA-256 against the manifest and hands the saved file to the system
 * installer. check does its network work on an "ssc-update" thread and returns to the UI thread
 * through runOnUiThread for every dialog; offer then starts download on a second thread. maybeAuto
 * and offer share the "update" preferences: lastCheckDay limits silent checks to one per day, and
 * lastAskDay, written when the user declines, suppresses auto checks for the rest of that day.
 * Both fetches go through get, which buffers the whole body and can report progress.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.jalrenex.core.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 应用内"检查更新"：读取清单 latest.json，下载安装包，sha256 对比后交给系统安装器。
 * 只比 versionCode（整数），不比展示名。
 */
public final class UpdateCheck {
    /**
     * Base for both fetches: the manifest name and the manifest's file value are appended after a
     * slash.
     */
    public static final String BASE = "https://updates.example/dl";

    /**
     * Receives 0–100 progress from get on the download thread, so the receiver must post any UI
     * change itself.
     */
    @FunctionalInterface private interface OnPct { void set(int percent); }

    /** 冷启动静默检查（一天最多问一次，没新版不打扰，失败一声不吭）。 */
    public static void maybeAuto(final Activity a) {
        SharedPreferences sp = a.getSharedPreferences("update", Activity.MODE_PRIVATE);
        // Locale.ROOT keeps the day string in ASCII digits whatever the device locale, so it
        // compares equal to values stored earlier.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // A decline today (lastAskDay) or an earlier check today (lastCheckDay) ends the silent
        // check here.
        if (today.equals(sp.getString("lastAskDay", "")) || today.equals(sp.getString("lastCheckDay", "")))
            return;
        // The day is stored before the check runs, so a failed or up-to-date check still uses up
        // today's single attempt.
        sp.edit().putString("lastCheckDay", today).apply();
        check(a, false);
    }

    /** 检查更新。interactive=true 用户主动点：要报错、要报「已是最新」、要进度条。 */
    public static void check(final Activity a, final boolean interactive) {
        final ProgressDialog pd;
        if (interactive) {
            pd = new ProgressDialog(a);
            pd.setMessage(T.t("正在检查更新…", "Checking for update…"));
            pd.setCancelable(false);
            // show can throw if the activity window is gone; the dialog then never appears, and a
            // later kill only swallows the dismiss error.
            try { pd.show(); } catch (Exception ignored) {}
        } else pd = null;

        new Thread(() -> {
            try {
                // The manifest is fetched in mode 0, with no progress callback and 12-second
                // connect and read timeouts.
                byte[] mb = get(BASE + "/latest.json", 12000, 0);
                JSONObject m = new JSONObject(new String(mb, "UTF-8"));
                // ver and file are required: getInt and getString throw when they are missing,
                // which lands in the catch below. name falls back to "v" plus the code, e.g.
                // "v42".
                int ver = m.getInt("ver");
                String name = m.optString("name", "v" + ver);
                String notes = m.optString("notes", "");
                String file = m.getString("file");
                // Lowercased so an uppercase digest still matches the 64-hex-digit pattern; a
                // missing or malformed digest stops the flow here, before any offer.
                String sha = m.optString("sha256", "").toLowerCase(Locale.ROOT);
                if (!sha.matches("[0-9a-f]{64}")) {
                    // 缺指纹不给下载，只在手动时提示
                    if (interactive) a.runOnUiThread(() -> {
                        kill(pd);
                        new AlertDialog.Builder(a).setTitle("暂时不能更新")
                                .setMessage("更新说明缺少文件指纹（sha256），为安全拒绝安装。")
                                .setPositiveButton("好", null).show();
                    });
                    return;
                }
                // Only the integer code is compared: manifest 42 against installed 41 leads to an
                // offer, 41 or lower reports up to date. A failed package lookup throws into the
                // catch and is shown as a server error.
                if (ver <= currentCode(a)) {
                    if (interactive) a.runOnUiThread(() -> {
                        kill(pd);
                        new AlertDialog.Builder(a)
                                .setTitle(T.t("已是最新版本", "Up to date"))
                                .setMessage(T.t("你现在用的 " + curName(a) + " 就是最新，放心用。",
                                        "You are on the latest version (" + curName(a) + ")."))
                                .setPositiveButton(T.t("好", "OK"), null).show();
                    });
                    return;
                }
                // This is the one outcome that also reaches the UI when interactive is false, so a
                // silent check speaks up only when a newer build exists.
                a.runOnUiThread(() -> { kill(pd); offer(a, name, notes, file, sha, curName(a)); });
            } catch (final Exception e) {
                // Silent checks drop every failure without a message.
                if (interactive) a.runOnUiThread(() -> {
                    kill(pd);
                    new AlertDialog.Builder(a).setTitle(T.t("连不上更新服务器",
                            "Can’t reach the update server")).setMessage(e.getMessage())
                            .setPositiveButton("好", null).show();
                });
            }
        }, "ssc-update").start();
    }

    private static void kill(ProgressDialog pd) {
        if (pd != null) try { pd.dismiss(); } catch (Exception ignored) {}
    }

    private static void offer(final Activity a, String name, String notes, String file,
                              final String sha, String cur) {
        // The activity may have closed while the manifest was loading, and a dialog cannot be
        // shown on a finishing activity.
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setTitle(T.t("发现新版本 " + name + "（当前 " + cur + "）",
                        "New version " + name + " (now on " + cur + ")"))
                .setMessage(notes.isEmpty() ? T.t("（本次更新没有写说明）", "(no release notes)") : notes)
                .setPositiveButton(T.t("下载安装", "Download & install"),
                        (d, w) -> download(a, name, file, sha))
                .setNegativeButton("以后再说", (d, w) -> {
                    // Declining stamps lastAskDay, which maybeAuto tests, so the automatic prompt
                    // stays away until the next day; a manual check does not read this key.
                    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                    a.getSharedPreferences("update", Activity.MODE_PRIVATE)
                            .edit().putString("lastAskDay", today).apply();
                })
                .setCancelable(false)
                .show();
    }

    private static void download(final Activity a, String name, String file, final String sha) {
        final ProgressDialog pd = new ProgressDialog(a);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setMessage("正在下载 " + name + "…");
        pd.show();
        new Thread(() -> {
            // The millisecond timestamp gives each attempt its own file in the cache directory.
            File out = new File(a.getCacheDir(), "upd_" + System.currentTimeMillis() + ".apk");
            try {
                // pd is always set here, so mode is 1: a percentage is posted to the UI after each
                // chunk whenever the server sends a Content-Length.
                byte[] got = get(BASE + "/" + file, 30000, pd == null ? 0 : 1, pct -> a.runOnUiThread(() -> pd.setProgress(pct)));
                // offer is only reached with a 64-hex digest, so the comparison always runs. On a
                // mismatch nothing is written, and the catch wipes the unused path.
                if (!sha.isEmpty() && !hex(Crypto.sha256(got)).equalsIgnoreCase(sha))
                    throw new IOException("安装包校验不符（可能被中途替换），已丢弃");
                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(got); }
                // The in-memory copy is zeroed once the bytes are on disk.
                Arrays.fill(got, (byte) 0);
                a.runOnUiThread(() -> {
                    pd.dismiss();
                    // 通过 content:// 地址把 apk 交给系统安装器，并授予读权限
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The installer gets a content URI holding only the file name, and the grant
                    // flag lets it read that URI for this intent.
                    i.setDataAndType(Uri.parse("content://app.ssc.p2p.share/" + out.getName()),
                            "application/vnd.android.package-archive");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { a.startActivity(i); }
                    catch (Exception ex) { Toast.makeText(a, "打不开安装器：" + ex, Toast.LENGTH_LONG).show(); }
                });
            } catch (final Exception e) {
                a.runOnUiThread(() -> {
                    pd.dismiss();
                    Toast.makeText(a, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                });
                // out may not exist yet if the failure came before the write.
                MediaFiles.wipeAsync(out);
            }
        }, "ssc-dl").start();
    }

    /** 读 URL 到内存。mode: 0 静默；1 有长度时回报百分比。 */
    private static byte[] get(String url, int timeoutMs, int mode, OnPct... pct) throws IOException {
        // The whole body is kept in memory, which for a download means the entire package.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        int code = c.getResponseCode();
        // Any status outside 200–299 throws, e.g. 404 becomes "HTTP 404", and an interactive check
        // shows that text in its error dialog.
        if (code / 100 != 2) throw new IOException("HTTP " + code);
        int len = c.getContentLength(); // 可能 -1
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] buf = new byte[32 * 1024];
            int n; long done = 0;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                done += n;
                // Worked example: 65,536 of 262,144 bytes gives 25. Because done is a long,
                // done*100 cannot overflow for large packages. An unknown length (-1) skips
                // reporting.
                if (mode == 1 && pct.length > 0 && len > 0) pct[0].set((int) (done * 100 / len));
            }
            return bo.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static byte[] get(String url, int timeoutMs, int mode) throws IOException {
        // Here pct is a null array; the mode test is evaluated first, so with mode 0 pct.length is
        // never read.
        return get(url, timeoutMs, mode, (OnPct[]) null);
    }

    private static int currentCode(Context c) throws PackageManager.NameNotFoundException {
        // The integer versionCode compared with the manifest's ver; a lookup failure propagates to
        // check's catch.
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }

    private static String curName(Context c) {
        // Used only for display, so any failure shows "?".
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x on a byte yields two lowercase digits, e.g. -1 → "ff" and 10 → "0a", so a 32-byte
        // digest becomes 64 characters comparable with the manifest value.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
