/*
 * Builds the "add friend" screen with three ways to start pairing: showing this device's QR code
 * and 6-character pairing code, scanning the other side's QR, or typing their code. Each route
 * fills the static PairState code and endpoint, then opens PairActivity as "initiator"; showing a
 * code instead registers a relay wait on the directory client and opens PairActivity as "incoming"
 * when an invite arrives. The lifecycle methods keep that wait matched to the visible page:
 * onResume re-arms it, onPause drops the invite callback, and onStop withdraws it with an empty
 * code. It also provides helpers that build endpoint lists for the QR payload and merge directory
 * lookup results.
 */
package com.jalrenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenex.core.Crypto;
import com.jalrenex.core.Directory;
import com.jalrenex.core.Identity;
import com.jalrenex.core.Pairing;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

/**
 * 添加好友：
 *  - 出示我的二维码（含 id/昵称/地址/配对码）
 *  - 扫对方二维码
 *  - 手动输入配对码（不需要摄像头）
 */
public final class AddActivity extends Activity {
    /** 传递配对过程中的临时态（扫码/输码得到的 code+ep） */
    public static final class PairState {
        /**
         * Static fields keep their values after this Activity finishes and are shared across the
         * process; volatile because network threads and the UI thread both touch them. The scan
         * and code-entry routes overwrite code and ep, and the typed-code route sets ep to null.
         */
        public static volatile String code, ep;
        public static volatile long codeAt;
    }

    /**
     * Content area below the top bar; every page clears and refills it rather than starting a new
     * Activity.
     */
    private LinearLayout body;
    //在「出示我的二维码」页时记住本次配对码，供中继 WAIT 推送命中用
    private volatile String pageWaitCode;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDEDED);
        root.addView(topBar());
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        menu();
    }

    private void menu() {
        // Clearing the page code means onResume will not re-arm a wait and onStop will not send a
        // withdrawal while the menu is shown.
        pageWaitCode = null;
        body.removeAllViews();
        body.addView(cell(T.t("📱  出示我的二维码（给对方扫，或让对方输屏幕上配对码）", "📱  Show my QR / pairing code (for the other side)"), this::showQr), 0);
        body.addView(cell(T.t("📷  扫一扫对方的二维码", "📷  Scan their QR code"), this::scan), mTop(1));
        body.addView(cell(T.t("🔢  输入配对码（摄像头不能用时，输对方屏幕上 6 位码）", "🔢  Enter their 6-digit pairing code"), this::byCode), mTop(1));
        body.addView(text("\n配对请求统一经目录服务器牵线：服务器只帮这一次传话，\n过路内容不存盘；你们的聊天内容永远只在两台手机之间直连。\n\n不管对方连的什么网络（家里 Wi-Fi、手机流量、外面热点），\n这三种方式全都通用。", 13, 0xFF9A9A9A), mTop(16));
        body.addView(text("\n最后都要双方屏幕弹出同一个「认证码」，口头核对一致才会\n建立好友关系——中间人无法伪造。", 13, 0xFF9A9A9A), mTop(8));
        if (SscApp.I.dir == null) {
            body.addView(text("⚠ 本机还没注册目录服务器：先到「我 → 目录服务器」注册，\n否则没法和别人互加。", 13, 0xFFE64340), mTop(8));
        }
    }

    private void showQr() {
        // A fresh code is generated every time this page opens, so an older code shown earlier no
        // longer matches what is armed below.
        PairState.code = genCode();PairState.codeAt = System.currentTimeMillis();
        body.removeAllViews();
        body.addView(text("对方「扫一扫」对准下方二维码，\n或在『输入配对码』里输下面 6 位码\n\n配对码 " + PairState.code, 15, 0xFF191919), mTop(16));
        ImageView img = new ImageView(this);
        String ep = pairEp();
        final String qr = Pairing.qrPayload(SscApp.I.id, SscApp.I.myName, ep, PairState.code);
        if (SscApp.I.dir != null) {
            //等待绑定的是这张码自己的 code
            pageWaitCode = PairState.code;
            armWait(pageWaitCode);
        } else {
            body.addView(text("⚠ 本机还没注册目录服务器，别人没法加你：\n先到「我 → 目录服务器」注册。", 13, 0xFFE64340), 0);
        }
        // If QR rendering fails, the method returns early, but the relay wait armed above stays
        // active and the typed code still works.
        try { img.setImageBitmap(Ui.qrBitmap(qr, 900)); }
        catch (Exception e) { body.addView(text("二维码生成失败", 14, 0xFFE64340), 0); return; }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this,280), Ui.dp(this,280));
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this,12);
        body.addView(img, lp);
        body.addView(text("停在本页面，直到对方完成核对\n（任何网络都行：请求由目录服务器牵线送到，\n对方在哪、用的什么网，都跟你无关）", 13, 0xFF9A9A9A), mTop(12));
    }

    /** 在目录服务器上挂出中继等待，对方发起后进入配对页 */
    private void armWait(String code) {
        // The client is read once so the callback and the thread both use the same instance, even
        // if SscApp.I.dir changes later.
        final Directory.Client dir = SscApp.I.dir;
        if (dir == null) return;
        // Assigning replaces any earlier handler, so only the most recently armed page reacts. The
        // UI hop is needed because the invite arrives on a network thread.
        dir.onRelayInvite = (idHex, myCode) -> runOnUiThread(() -> {
            //出码页已离开：关闭中继，不弹认证码
            if (isFinishing() || isDestroyed()) { dir.relayClose(); return; }
            goRelayPair("incoming");
        });
        // relayWait is a network call, so it runs off the UI thread; a failure is shown, since no
        // invite can then arrive.
        new Thread(() -> { try { dir.relayWait(code); } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "目录服务器没接上，对方收不到邀请：" + e.getMessage(), Toast.LENGTH_LONG).show()); } }, "dir-wait").start();
    }

    private void scan() {
        // Without camera permission, the request is made and scan is retried from
        // onRequestPermissionsResult only when request code 7 comes back granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 7); return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), 5);
    }
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        if (g.length>0 && g[0]==PackageManager.PERMISSION_GRANTED && rc==7) scan();
    }
    /**
     * The request code is not checked, so any OK result carrying a "qr" extra is handled as a
     * scanned payload.
     */
    @Override protected void onActivityResult(int rc, int res, Intent data) {
        if (res != RESULT_OK || data == null) return;
        String txt = data.getStringExtra("qr");
        if (txt == null) return;
        useQr(txt);
    }
    private void useQr(String txt) {
        try {
            Pairing.Pending q = Pairing.parseQr(txt);
            // Both the code and the endpoint come from the scanned payload; if parsing throws,
            // neither field is changed.
            PairState.code = q.code; PairState.ep = q.ep;
            goPair("initiator");
        } catch (Exception e) {
            Toast.makeText(this, "这不是 SSC 的配对二维码（请扫对方『出示我的二维码』页里的码）", Toast.LENGTH_LONG).show();
        }
    }

    private void byCode() {
        EditText et = new EditText(this);
        // The filters force uppercase and cap input at 6 characters, but shorter input is still
        // possible, hence the length check on OK.
        et.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)});
        et.setTextSize(22); et.setHint("6位码");
        new AlertDialog.Builder(this).setTitle("输入对方屏幕上的配对码")
            .setView(et)
            .setPositiveButton("下一步", (d,w) -> {
                String c = et.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (c.length()!=6) { Toast.makeText(this, "请输满 6 位码", Toast.LENGTH_LONG).show(); return; }
                // ep is cleared so a stale endpoint from an earlier scan is not reused with a
                // typed code.
                PairState.code = c; PairState.ep = null; goPair("initiator");
            })
            .setNegativeButton("取消", null).show();
    }

    private void goPair(String mode) {
        Intent i = new Intent(this, PairActivity.class); i.putExtra("mode", mode); startActivity(i);
    }
    private void goRelayPair(String mode) {
        // The extra "relay" = "1" marks the pairing as arriving through the directory relay rather
        // than through a scanned or typed address.
        Intent i = new Intent(this, PairActivity.class); i.putExtra("mode", mode); i.putExtra("relay", "1"); startActivity(i);
    }

    /**
     * Returning to the QR page re-arms the wait with the same code shown on screen; a new code is
     * generated only when showQr runs again.
     */
    @Override protected void onResume() {
        super.onResume();
        //回到出码页时用该页的码重新挂上等待
        if (pageWaitCode != null) armWait(pageWaitCode);
    }

    @Override protected void onPause() {
        super.onPause();
        final Directory.Client dir = SscApp.I.dir;
        // Dropping the callback while paused stops invites from opening PairActivity over another
        // screen. onResume restores it through armWait.
        if (dir != null) dir.onRelayInvite = null;
    }

    /**
     * Sending an empty code on its own thread cancels the server-side wait while the QR page is
     * off screen; pageWaitCode is kept so onResume can re-arm it.
     */
    @Override protected void onStop() {
        super.onStop();
        //离开出码页：用空码撤销等待
        if (pageWaitCode != null) {
            final Directory.Client dir = SscApp.I.dir;
            if (dir != null) new Thread(() -> { try { dir.relayWait(""); } catch (Exception ignored) {} }, "dir-wait-off").start();
        }
    }

    //无混淆字符
    public static String genCode() {
        final String A = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        byte[] r = Crypto.rnd(6);
        // The alphabet has 32 characters and 256 is a multiple of 32, so every character is
        // equally likely. For example, byte 0xC5 is 197, and 197 % 32 is 5, which selects 'F'.
        for (int i=0;i<6;i++) s.append(A.charAt((r[i]&0xFF)%A.length()));
        return s.toString();
    }

    /** 本机第一个内网 IPv4 地址，没有则返回空串 */
    public static String localIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                // Loopback and down interfaces are skipped. The first matching address is
                // returned, so the result depends on the order in which the system lists
                // interfaces.
                if (ni.isLoopback() || !ni.isUp()) continue;
                Enumeration<InetAddress> ads = ni.getInetAddresses();
                while (ads.hasMoreElements()) {
                    InetAddress a = ads.nextElement();
                    // Taken together, the checks accept only non-loopback IPv4 site-local
                    // addresses, so a link-local-only address is not returned.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()
                            && (a.isSiteLocalAddress() || a.isLinkLocalAddress())
                            && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** 拼出配对用的候选地址：内网地址、目录看到的公网地址、其余内网候选 */
    private String pairEp() {
        // The LAN candidate always gets the fixed port 46811, whatever port the socket actually
        // uses.
        String lan = localIp(); if (!lan.isEmpty()) lan += ":46811";
        String pub = "";
        Directory.Client dir = SscApp.I.dir;
        if (dir != null && dir.online && !dir.observedEp.isEmpty()) {
            int cp = dir.observedEp.lastIndexOf(':');
            // Only the host part of the directory-observed endpoint is kept and the fixed port is
            // attached; a value with no ':' after position 0 leaves pub empty.
            if (cp > 0) pub = dir.observedEp.substring(0, cp) + ":46811";
        }
        // Without a public endpoint, the extra LAN candidates are left out and only the local
        // address (possibly "") is returned.
        if (pub.isEmpty()) {
            return lan;
        }
        String rfc1918 = Directory.Client.lanCands();
        if (!rfc1918.isEmpty()) pub += "," + rfc1918;
        // The order is local, then public, then other LAN candidates, for example
        // "lan:46811,pub:46811,cands", or "pub:46811,cands" when there is no local address.
        return lan.isEmpty() ? pub : lan + "," + pub;
    }

    /** 经目录查找对方 → 直连发起 */
    private void byDir() {
        if (SscApp.I.dir == null) {
            Toast.makeText(this, "还没设置目录服务器：先到「我 → 目录服务器」填地址并注册账号", Toast.LENGTH_LONG).show();
            return;
        }
        EditText et = new EditText(this);
        et.setHint("对方的 SSC ID、ID 前几位或用户名"); et.setTextSize(14);
        new AlertDialog.Builder(this).setTitle("从目录找人").setView(et)
            .setPositiveButton("查", (d,w) -> {
                final String q = et.getText().toString().trim();
                if (q.isEmpty()) return;
                // The lookup does network work, so it runs on a worker thread, and both the result
                // and the error are passed back to the UI thread.
                new Thread(() -> {
                    try {
                        Directory.Result r = SscApp.I.dir.lookup(q);
                        runOnUiThread(() -> dirFound(r));
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this, "目录查询失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }, "dir-lookup").start();
            })
            .setNegativeButton("取消", null).show();
    }
    private void dirFound(Directory.Result r) {
        if (!r.found) { Toast.makeText(this, "目录里没有这个人（对方也得先注册账号）", Toast.LENGTH_LONG).show(); return; }
        if (r.ep.isEmpty()) { Toast.makeText(this, "找到 " + r.name + " 了，但对方地址已过期——请对方打开 SSC 稍等半分钟再试", Toast.LENGTH_LONG).show(); return; }
        int cp = r.ep.lastIndexOf(':');
        // As in pairEp, the peer's public port is replaced with 46811; for example, "host:40000"
        // becomes "host:46811".
        if (cp > 0) r.ep = r.ep.substring(0, cp) + ":46811";
        StringBuilder epList = new StringBuilder(r.ep);
        // Each LAN candidate is normalized to "host:46811" and appended only if the list string
        // does not already contain it. For example, lan "a:46811, b" adds "a:46811" and "b:46811";
        // an entry like ":46811" is skipped because it becomes empty.
        for (String c : r.lan.split(",")) {
            c = c.trim(); if (c.isEmpty()) continue;
            //统一补默认口；畸形候选（空/纯端口）跳过
            if (c.endsWith(":46811")) c = c.substring(0, c.length() - 6);
            if (c.isEmpty() || c.indexOf(':') == 0) continue;
            c += ":46811";
            if (!epList.toString().contains(c)) { epList.append(',').append(c); }
        }
        r.ep = epList.toString();
        new AlertDialog.Builder(this).setTitle("目录找到对方了").setMessage(
            "名字：" + r.name + "\nID：" + Identity.pretty(r.id)
            + "\n公网地址：" + r.ep + "\n在线情况：" + r.seenAgoSec + " 秒前活跃"
            + (r.code.isEmpty() ? "\n\n对方还没挂出配对码——让对方进『出示二维码』页之后，你再查一次" : "\n对方挂出的配对码：" + r.code))
            .setPositiveButton(r.code.isEmpty() ? "手动输对方的码" : "直接发起配对", (d,w) -> {
                // The merged endpoint list is stored before either branch, so manual code entry
                // also reuses it.
                PairState.ep = r.ep;
                if (r.code.isEmpty()) { dirCodeThenGo(); return; }
                PairState.code = r.code;
                Intent pi = new Intent(this, PairActivity.class); pi.putExtra("mode", "initiator"); startActivity(pi);
            })
            .setNegativeButton("取消", null).show();
    }
    /** 目录没挂码：手动输入对方的 6 位码后发起配对 */
    private void dirCodeThenGo() {
        EditText et = new EditText(this);
        et.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)});
        et.setTextSize(22); et.setHint("6位码");
        new AlertDialog.Builder(this).setTitle("输入对方屏幕上的配对码").setView(et)
            .setPositiveButton("发起配对", (d,w) -> {
                // Unlike byCode, this path does not check the length, so the code is stored after
                // only trimming and may be shorter than 6 characters.
                PairState.code = et.getText().toString().trim();
                Intent pi = new Intent(this, PairActivity.class); pi.putExtra("mode", "initiator"); startActivity(pi);
            })
            .setNegativeButton("取消", null).show();
    }

    private View topBar() {
        // The 36dp top padding leaves room for the status bar; tapping the label finishes the
        // Activity.
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(0xFFEDEDED); bar.setPadding(0,Ui.dp(this,36),0,Ui.dp(this,10));
        TextView back = new TextView(this); back.setText(T.t("‹  添加好友", "‹  Add friend")); back.setTextSize(18); back.setTextColor(0xFF191919);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT); lp.gravity=Gravity.START;lp.leftMargin=Ui.dp(this,12);
        back.setOnClickListener(v->finish());
        bar.addView(back, lp);
        return bar;
    }
    /**
     * The margin t is in raw pixels, while the side margins are converted from dp.
     */
    private LinearLayout.LayoutParams mTop(int t) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin=t; p.leftMargin=Ui.dp(this,16); p.rightMargin=Ui.dp(this,16); return p; }
    private TextView text(String s, int sp, int color) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    /**
     * Builds a full-width white row that runs the given action on tap; the menu uses it for its
     * three entries.
     */
    private View cell(String label, Runnable act) {
        TextView t = text(label, 16, 0xFF191919);
        t.setPadding(Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16));
        t.setBackgroundColor(Color.WHITE); t.setOnClickListener(v->act.run()); return t;
    }
}
