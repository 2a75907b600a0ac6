/*
 * The launcher screen: the chat list (name, link state, last message, unread count) and the "我"
 * page (my name, my SSC ID, the directory server). It starts SscService in the foreground, asks
 * for the notification permission, and redraws through SscApp.uiRefresh on the main thread.
 */
package com.jalrenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenex.core.Directory;
import com.jalrenex.core.FriendBook;
import com.jalrenex.core.Identity;
import com.jalrenex.core.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** 主界面：聊天列表 + 「我」。 */
public final class MainActivity extends Activity {
    private LinearLayout body;
    private TextView title;
    private boolean meTab;
    /**
     * Registered with SscApp.uiRefresh. It may be called from any thread, so the redraw is moved
     * onto the main thread.
     */
    private final Runnable refresh = () -> runOnUiThread(this::render);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDEDED);
        root.addView(topBar());
        ScrollView sv = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setBackgroundColor(0xFFF7F7F7);
        tabs.addView(tab(T.t("聊天", "Chats"), false), new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        tabs.addView(tab("我", true), new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        root.addView(tabs);
        setContentView(root);
        // Paired with the removal in onDestroy.
        SscApp.I.uiRefresh.add(refresh);
        // The foreground service is started on every create of this screen.
        startForegroundService(new Intent(this, SscService.class));
        // Asks for the notification permission only when it is missing.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        UpdateCheck.maybeAuto(this);
        render();
    }

    @Override protected void onResume() { super.onResume(); render(); }

    @Override protected void onDestroy() { SscApp.I.uiRefresh.remove(refresh); super.onDestroy(); }

    private void render() {
        // A redraw posted from another thread can arrive after the screen is gone.
        if (isDestroyed()) return;
        body.removeAllViews();
        title.setText(meTab ? "我" : "SSC");
        SscApp app = SscApp.I;
        // A boot error is shown above everything else.
        if (SscApp.bootError != null) body.addView(text("⚠ " + SscApp.bootError, 13, 0xFFE64340), mTop(8));
        // Until the book and the network are ready, only a starting note is shown. The early
        // return keeps both pages from touching null fields, and later refreshes fill the page in.
        if (app.book == null || app.net == null) { body.addView(text(T.t("正在启动…", "Starting…"), 15, 0xFF9A9A9A), mTop(16)); return; }
        if (meTab) renderMe(app); else renderChats(app);
    }

    private void renderChats(SscApp app) {
        // An empty book shows a hint instead of a list.
        if (app.book.all().isEmpty())
            body.addView(text(T.t("还没有好友：点右上角 ＋ 添加", "No friends yet: tap ＋ to add one"), 14, 0xFF9A9A9A), mTop(16));
        for (FriendBook.Friend f : app.book.all()) {
            String line;
            try {
                byte[] k = app.book.storeKey(f.id);
                int unread = app.store.unread(f.id, k);
                // One cell per friend: a filled dot if the link is up, the name, the unread count
                // in brackets when above 0, and the preview on a second line. For example: "● name
                // (3)\n[图片]".
                line = (app.net.linkUp(f.id) ? "● " : "○ ") + f.name + (unread > 0 ? "  (" + unread + ")" : "") + "\n" + preview(app.store.last(f.id, k));
            } catch (Store.Tampered t) { line = f.name + "\n⚠ " + t.getMessage(); }
            body.addView(cell(line, () -> startActivity(ChatActivity.intentFor(this, f.id))), mTop(1));
        }
    }

    private static String preview(Store.Msg m) {
        // A friend with no messages gets an empty preview. Images and videos show only a tag,
        // files a tag plus the name, and anything else its text.
        if (m == null) return "";
        switch (m.kind) {
            case Store.K_IMG: return "[图片]";
            case Store.K_VID: return "[视频]";
            case Store.K_FILE: return "[文件] " + m.note;
            default: return m.text;
        }
    }

    private void renderMe(SscApp app) {
        body.addView(cell("名字：" + app.myName, this::editName), mTop(16));
        // Passing a null action leaves the ID cell without a click listener.
        body.addView(cell("SSC ID：" + Identity.pretty(app.id.id()), null), mTop(1));
        String sum = app.dirCfgSummary();
        Directory.Client d = app.dir;
        // Shows "未设置" when no directory is configured. Otherwise the summary, then the externally
        // observed endpoint if a client exists and is online, or "未登录".
        body.addView(cell("目录服务器：" + (sum.isEmpty() ? "未设置" : sum + "\n" + (d != null && d.online ? "已登录 · 外网所见 " + d.observedEp : "未登录")),
                this::editDir), mTop(16));
        body.addView(cell("检查更新", () -> UpdateCheck.check(this, true)), mTop(16));
    }

    private void editName() {
        EditText et = new EditText(this);
        et.setText(SscApp.I.myName); et.setSingleLine();
        new AlertDialog.Builder(this).setTitle("我的名字").setView(et)
            .setPositiveButton("好", (d, w) -> {
                String n = et.getText().toString().trim();
                // A blank name is ignored and the dialog just closes.
                if (n.isEmpty()) return;
                SscApp.I.setName(n);
                render();
            })
            .setNegativeButton("取消", null).show();
    }

    /** Host, port, password and, for a bare IP, the server certificate's SHA-256 fingerprint (the pin file). */
    private void editDir() {
        LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL);
        // Host and port are prefilled from the "ssc" preferences, with port 46812 when none is
        // saved. Password and fingerprint start empty each time.
        SharedPreferences ps = getSharedPreferences("ssc", MODE_PRIVATE);
        EditText host = field(f, "主机（域名或 IP）", ps.getString("dir.host", ""));
        EditText port = field(f, "端口", String.valueOf(ps.getInt("dir.port", 46812)));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText pass = field(f, "密码（账号就是你的 SSC ID）", "");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText pin = field(f, "证书 SHA-256 指纹（IP 地址必填）", "");
        new AlertDialog.Builder(this).setTitle("目录服务器").setView(f)
            .setPositiveButton("登录", (d, w) -> {
                String h = host.getText().toString().trim(), fp = pin.getText().toString().trim();
                int p;
                // A non-numeric port becomes -1, so one range check rejects it. Only 1 to 65535
                // pass; "70000" is rejected.
                try { p = Integer.parseInt(port.getText().toString().trim()); } catch (NumberFormatException e) { p = -1; }
                if (h.isEmpty() || p <= 0 || p > 65535) { Toast.makeText(this, "主机或端口不对", Toast.LENGTH_LONG).show(); return; }
                // A non-empty fingerprint is written to files/ssc/dir-<host>.pin as UTF-8 before
                // configDir runs. If the write fails, the dialog stops before configuring.
                if (!fp.isEmpty()) {
                    try (FileOutputStream o = new FileOutputStream(new File(getFilesDir(), "ssc/dir-" + h + ".pin"))) { o.write(fp.getBytes(StandardCharsets.UTF_8)); }
                    catch (Exception e) { Toast.makeText(this, "指纹写不进去：" + e, Toast.LENGTH_LONG).show(); return; }
                }
                // The account is always this device's own SSC ID.
                SscApp.I.configDir(h, p, SscApp.I.id.id(), pass.getText().toString());
                // If configDir leaves no client, this toast is the only explanation the screen
                // gives.
                if (SscApp.I.dir == null) Toast.makeText(this, "IP 地址的服务器要填证书指纹", Toast.LENGTH_LONG).show();
                render();
                // Redraws once now and once 3 s later, so the login result can show without a
                // refresh.
                body.postDelayed(this::render, 3000);
            })
            .setNegativeButton("取消", null).show();
    }

    private EditText field(LinearLayout f, String hint, String value) {
        // Each field is single-line, shows its hint when empty, and is added to the form in call
        // order.
        EditText e = new EditText(this); e.setHint(hint); e.setText(value); e.setSingleLine();
        f.addView(e);
        return e;
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(0xFFEDEDED); bar.setPadding(0, Ui.dp(this, 36), 0, Ui.dp(this, 10));
        title = new TextView(this); title.setTextSize(18); title.setTextColor(0xFF191919);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); lp.gravity = Gravity.START; lp.leftMargin = Ui.dp(this, 16);
        bar.addView(title, lp);
        TextView add = new TextView(this); add.setText("＋"); add.setTextSize(22); add.setTextColor(0xFF191919);
        add.setOnClickListener(v -> startActivity(new Intent(this, AddActivity.class)));
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); ap.gravity = Gravity.END; ap.rightMargin = Ui.dp(this, 16);
        bar.addView(add, ap);
        return bar;
    }

    private TextView tab(String label, boolean me) {
        TextView t = text(label, 15, 0xFF191919);
        t.setGravity(Gravity.CENTER);
        // Switching tabs only flips meTab; render picks the page.
        t.setOnClickListener(v -> { meTab = me; render(); });
        return t;
    }

    /**
     * The top margin is taken as raw pixels.
     */
    private LinearLayout.LayoutParams mTop(int t) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = t; return p; }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0); return t; }
    private View cell(String label, Runnable act) {
        TextView t = text(label, 16, 0xFF191919);
        t.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        // A null action leaves the cell without a click listener.
        t.setBackgroundColor(Color.WHITE); if (act != null) t.setOnClickListener(v -> act.run()); return t;
    }
}
