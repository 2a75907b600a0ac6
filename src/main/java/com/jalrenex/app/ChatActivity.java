/*
 * One conversation: the messages from the friend's Store log as bubbles (text, or a media bubble
 * with its thumbnail, file name and transfer state), an input line, attach and camera buttons, and
 * voice and video call buttons. Thumbnails are decrypted off the UI thread and kept while the
 * screen lives. Opening the chat marks it read and tells the friend; it redraws through
 * SscApp.uiRefresh.
 */
package com.jalrenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenex.core.FriendBook;
import com.jalrenex.core.SSCNet;
import com.jalrenex.core.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** 聊天页。 */
public final class ChatActivity extends Activity {
    /**
     * Request codes that onActivityResult tells apart.
     */
    private static final int RC_PICK = 11, RC_CAM = 12;

    public static Intent intentFor(Context c, String fid) {
        Intent i = new Intent(c, ChatActivity.class).putExtra("fid", fid);
        // Android needs NEW_TASK to start an activity from a context that is not an activity, such
        // as a service or a notification action.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** The file extension of a received name, with its dot, safe for a cache file name ("" if none). */
    public static String extOfPublic(String note) {
        // Worked cases: "Photo.JPG" gives ".jpg", "a.tar.gz" gives ".gz", "README" gives ""
        // because it has no dot, and "x.my file" gives "" because the space fails the pattern.
        if (note == null) return "";
        String e = note.substring(note.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // Only 1 to 8 lowercase letters or digits pass, so the result is safe to append to cache
        // file names and to pass to mimeOf.
        return note.contains(".") && e.matches("[a-z0-9]{1,8}") ? "." + e : "";
    }

    private String fid;
    private LinearLayout list;
    private ScrollView scroll;
    private EditText input;
    private TextView title;
    /**
     * Target of the last camera request; onActivityResult reads it back.
     */
    private File camFile;
    /**
     * True between onResume and onPause; render marks messages read only while it is set.
     */
    private boolean resumed;
    /**
     * Decoded thumbnails keyed by attachment id, kept while this screen lives. The map is
     * concurrent because background threads fill it while the UI thread reads it.
     */
    private final Map<String, Bitmap> thumbs = new ConcurrentHashMap<>();
    /**
     * Each attachment gets at most one thumbnail attempt per screen, even if decoding returned
     * null.
     */
    private final Set<String> thumbTried = ConcurrentHashMap.newKeySet();
    /**
     * Registered with SscApp.uiRefresh. It may be called on any thread, so it moves the redraw
     * onto the UI thread.
     */
    private final Runnable refresh = () -> runOnUiThread(this::render);

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        fid = getIntent().getStringExtra("fid");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDEDED);
        root.addView(topBar());
        scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0xFFF7F7F7); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(button("＋", () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), RC_PICK)));
        bar.addView(button("📷", this::takePhoto));
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button(T.t("发送", "Send"), this::sendText));
        root.addView(bar);
        setContentView(root);
        // Paired with the removal in onDestroy, so a closed screen is no longer asked to redraw.
        SscApp.I.uiRefresh.add(refresh);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Opening or returning to the chat marks it read every time.
        markRead();
        render();
    }

    @Override protected void onPause() { resumed = false; super.onPause(); }

    @Override protected void onDestroy() { SscApp.I.uiRefresh.remove(refresh); super.onDestroy(); }

    /**
     * Runs on its own thread because the work goes through the network layer.
     */
    private void markRead() { new Thread(() -> SscApp.I.net.markRead(fid), "ssc-read").start(); }

    private void render() {
        // A redraw posted from another thread can arrive after the screen is gone.
        if (isDestroyed()) return;
        SscApp app = SscApp.I;
        FriendBook.Friend f = app.book.get(fid);
        // Shows the raw id when the friend is not in the book, plus the link state.
        title.setText("‹  " + (f == null ? fid : f.name) + (app.net.linkUp(fid) ? T.t(" · 直连中", " · linked") : T.t(" · 未连上", " · offline")));
        list.removeAllViews();
        byte[] k = app.book.storeKey(fid);
        boolean unread = false;
        try {
            // The whole list is rebuilt on every render from the store, decrypted with this
            // friend's store key.
            for (Store.Msg m : app.store.load(fid, k)) { list.addView(bubble(m)); unread |= m.inbox && !m.read; }
        } catch (Store.Tampered t) {
            // Bubbles added before the failure stay, followed by a red warning.
            list.addView(label("⚠ " + t.getMessage(), 0xFFE64340));
        }
        // Inbound messages that arrive while the screen is in front are marked read again. While
        // paused they stay unread.
        if (unread && resumed) markRead();
        // Posted, so the scroll happens after the new children have been laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View bubble(Store.Msg m) {
        LinearLayout row = new LinearLayout(this);
        // Inbound messages sit on the left, outbound on the right.
        row.setGravity(m.inbox ? Gravity.START : Gravity.END);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        View content;
        if (!m.media()) content = label(m.text, 0xFF191919);
        else {
            LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
            // A cached thumbnail is shown at once. Otherwise images and videos start a background
            // load, and plain files never get a thumbnail.
            Bitmap t = thumbs.get(m.att);
            if (t != null) {
                ImageView iv = new ImageView(this); iv.setImageBitmap(t); iv.setAdjustViewBounds(true);
                box.addView(iv, new LinearLayout.LayoutParams(Ui.dp(this, 160), LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (m.kind == Store.K_IMG || m.kind == Store.K_VID) loadThumb(m);
            String st = AppUi.attState.get(m.att);
            String kind = m.kind == Store.K_IMG ? "🖼 " : m.kind == Store.K_VID ? "🎬 " : "📄 ";
            // The transfer state from AppUi.attState: "BAD" shows a failure note, any other value
            // shows as it is, and no entry adds nothing.
            box.addView(label(kind + m.note + (st == null ? "" : "BAD".equals(st) ? T.t("  传输失败", "  failed") : "  " + st), 0xFF191919));
            content = box;
        }
        content.setBackgroundColor(m.inbox ? Color.WHITE : 0xFF95EC69);
        content.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        content.setOnClickListener(v -> open(m));
        content.setOnLongClickListener(v -> { actions(m); return true; });
        row.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void loadThumb(Store.Msg m) {
        // Skips attachments still in transfer and those already tried. add() returns false for a
        // repeat, so overlapping renders start only one load. An attachment in transfer is not
        // marked tried, so it is tried once its entry clears.
        if (AppUi.attState.containsKey(m.att) || !thumbTried.add(m.att)) return;
        new Thread(() -> {
            SSCNet net = SscApp.I.net;
            Bitmap b = m.kind == Store.K_IMG ? MediaFiles.loadThumb(net, fid, m) : MediaFiles.loadVidThumb(this, net, fid, m);
            // Only a success is stored and redrawn. A failure stays in thumbTried, so it is not
            // retried while this screen lives.
            if (b != null) { thumbs.put(m.att, b); runOnUiThread(this::render); }
        }, "ssc-thumb").start();
    }

    private void open(Store.Msg m) {
        if (!m.media()) return;
        // Images and videos open in their own viewers. Other files are decrypted to a share file
        // and offered to any app that can view them.
        if (m.kind == Store.K_IMG) ImageActivity.open(this, fid, m.att);
        else if (m.kind == Store.K_VID) VideoActivity.open(this, fid, m.att, m.note);
        else withShareFile(m, uri -> {
            // The MIME type is guessed from the name, and the viewer gets read access to that one
            // URI.
            Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeOf(m.note)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, m.note));
        });
    }

    private void actions(Store.Msg m) {
        new AlertDialog.Builder(this).setItems(new String[]{T.t("删除", "Delete"), T.t("分享", "Share")}, (d, w) -> {
            if (w == 0) {
                // Deletes the message from the store, shreds its attachment data if it has any,
                // then redraws.
                SscApp.I.store.deleteOne(fid, SscApp.I.book.storeKey(fid), m.id);
                if (m.att != null) SscApp.I.net.attic.shred(m.att);
                render();
            } else if (!m.media()) {
                // A text message is shared as plain text. Media goes through a decrypted share
                // file, like open().
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, m.text), null));
            } else withShareFile(m, uri -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mimeOf(m.note))
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)));
        }).show();
    }

    /** Decrypts the attachment into a "share_" cache file that ShareFileProvider serves, then hands its URI on. */
    private void withShareFile(Store.Msg m, Consumer<Uri> then) {
        new Thread(() -> {
            // The file name is only the attachment id plus the filtered extension, so nothing else
            // from the sender's name reaches the file system.
            File f = new File(getCacheDir(), "share_" + m.att + extOfPublic(m.note));
            try {
                // Runs off the UI thread. Any failure to export becomes a toast with the
                // exception's message.
                SscApp.I.net.exportAttachment(fid, m, f);
                runOnUiThread(() -> {
                    // The handoff has its own catch, so a chooser or viewer that cannot be started
                    // shows the no-app toast.
                    try { then.accept(Uri.parse("content://" + ShareFileProvider.AUTHORITY + "/" + f.getName())); }
                    catch (Exception e) { Toast.makeText(this, T.t("没有能打开它的应用", "No app can open it"), Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, T.t("取出失败：", "Export failed: ") + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "ssc-share").start();
    }

    private static String mimeOf(String name) {
        // For example, "clip.MP4" becomes "mp4" for the lookup. An unknown or missing extension
        // falls back to application/octet-stream.
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extOfPublic(name).replace(".", ""));
        return t == null ? "application/octet-stream" : t;
    }

    private void sendText() {
        // Input is trimmed; blank input sends nothing. The field is cleared at once, and notifyUi
        // after the send triggers the redraw.
        String t = input.getText().toString().trim();
        if (t.isEmpty()) return;
        input.setText("");
        new Thread(() -> { SscApp.I.net.sendText(fid, t); SscApp.I.notifyUi(); }, "ssc-send").start();
    }

    private void takePhoto() {
        // Timestamped name in the cache directory. The camera app writes into it through
        // ShareFileProvider, so it gets write and read grants.
        camFile = new File(getCacheDir(), "cam_" + System.currentTimeMillis() + ".jpg");
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://" + ShareFileProvider.AUTHORITY + "/" + camFile.getName()))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no app that handles the capture intent, a toast explains instead.
        try { startActivityForResult(i, RC_CAM); }
        catch (Exception e) { Toast.makeText(this, T.t("没有相机应用", "No camera app"), Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int rc, int res, Intent data) {
        // Cancelled or failed results are ignored.
        if (res != RESULT_OK) return;
        // Accepted only if the file has bytes; length() is 0 for a file that does not exist.
        if (rc == RC_CAM && camFile != null && camFile.length() > 0) {
            // A local copy, so a later takePhoto that replaces camFile cannot change what this job
            // sends.
            File f = camFile;
            send(() -> SscApp.I.net.sendFile(fid, f, Store.K_IMG, f.getName()));
        } else if (rc == RC_PICK && data != null && data.getData() != null) {
            Uri u = data.getData();
            send(() -> {
                // Name and type are resolved on the send thread. The kind follows the MIME prefix:
                // "image/png" is an image, "video/mp4" a video, anything else a file.
                String name = displayName(u);
                String type = getContentResolver().getType(u);
                if (type == null) type = mimeOf(name);
                int kind = type.startsWith("image/") ? Store.K_IMG : type.startsWith("video/") ? Store.K_VID : Store.K_FILE;
                // The picked content is copied into a fresh "up_" cache file in 64 KiB chunks,
                // because sendFile takes a File.
                File tmp = new File(getCacheDir(), "up_" + System.nanoTime());
                try (InputStream in = getContentResolver().openInputStream(u); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                SscApp.I.net.sendFile(fid, tmp, kind, name);
            });
        }
    }

    /**
     * Lets the send jobs throw checked exceptions so send() can report them.
     */
    private interface Job { void run() throws Exception; }

    private void send(Job j) {
        new Thread(() -> {
            // Success triggers a redraw through notifyUi. Any exception becomes a toast with its
            // message.
            try { j.run(); SscApp.I.notifyUi(); }
            catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, T.t("发送失败：", "Send failed: ") + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }, "ssc-send-file").start();
    }

    private String displayName(Uri u) {
        // The provider's display name is used when present; query errors are ignored.
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        // Falls back to the text after the last '/' of the last path segment, or "file" if there
        // is none.
        String s = u.getLastPathSegment();
        return s == null ? "file" : s.substring(s.lastIndexOf('/') + 1);
    }

    private View topBar() {
        FrameLayout bar = new FrameLayout(this); bar.setBackgroundColor(0xFFEDEDED); bar.setPadding(0, Ui.dp(this, 36), 0, Ui.dp(this, 10));
        title = new TextView(this); title.setTextSize(18); title.setTextColor(0xFF191919);
        // Tapping the title closes the chat.
        title.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); lp.gravity = Gravity.START; lp.leftMargin = Ui.dp(this, 12);
        bar.addView(title, lp);
        LinearLayout calls = new LinearLayout(this);
        // Goes through get(), so the call engine is created on first use; the flag picks voice
        // (false) or video (true).
        calls.addView(button("📞", () -> CallEngine.get().dial(fid, false)));
        calls.addView(button("📹", () -> CallEngine.get().dial(fid, true)));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT); cp.gravity = Gravity.END;
        bar.addView(calls, cp);
        return bar;
    }

    private TextView button(String s, Runnable act) {
        TextView t = label(s, 0xFF191919);
        t.setTextSize(18);
        t.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        // Any view can act as a button here; the action runs on click.
        t.setOnClickListener(v -> act.run());
        return t;
    }

    private TextView label(String s, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(16); t.setTextColor(color); return t; }
}
