package com.jalrenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Works the app under Robolectric as its user would: starts what it starts, taps by text, types, reads the screen. */
final class Phone {
    final SscApp app = (SscApp) RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps (pickers, camera, viewers, installer), newest last. */
    final List<Intent> outside = new ArrayList<>();

    /**
     * Waits for SscApp's boot thread, then opens MainActivity from the launcher intent. The manifest's
     * receivers have no intent filter, which Robolectric does not register: they are registered here,
     * as the platform delivers explicit broadcasts (the notification's 拒接, a tap on the call window).
     */
    Phone boot() {
        for (android.content.BroadcastReceiver r : new android.content.BroadcastReceiver[]{new CallReject(), new CallTap()})
            app.registerReceiver(r, new android.content.IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ssc-boot")), 20000);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    @SuppressWarnings("unchecked")
    void start(Intent i) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(c, i).setup());
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    Activity top() { return stack.get(stack.size() - 1).get(); }

    /** The newest intent for another app with this action. */
    Intent outside(String action) {
        for (int i = outside.size() - 1; i >= 0; i--) if (action.equals(outside.get(i).getAction())) return outside.get(i);
        throw new AssertionError("no " + action + " in " + outside);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top(Class<T> c) { return (T) top(); }

    /** Runs the main looper and follows the app for ms milliseconds. */
    void idle(long ms) { until(() -> false, ms); }

    boolean until(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));   // the looper's clock keeps pace
            follow();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    private final java.util.Set<Object> prepared = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * The platform's part that Robolectric leaves out: a TextureView on screen gets its surface, and a
     * VideoView given a clip gets it prepared (Robolectric's VideoView only records it).
     */
    private void videos(View v) {
        if (v instanceof android.view.TextureView && ((android.view.TextureView) v).getSurfaceTextureListener() != null && prepared.add(v)) {
            android.graphics.SurfaceTexture st = new android.graphics.SurfaceTexture(false);
            org.robolectric.util.ReflectionHelpers.setField(v, "mSurface", st);   // isAvailable() from now on
            ((android.view.TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(st, 640, 480);
        }
        if (v instanceof android.widget.VideoView) {
            org.robolectric.shadows.ShadowVideoView sv = shadowOf((android.widget.VideoView) v);
            if (sv.getVideoURIString() != null && sv.getOnPreparedListener() != null && prepared.add(v)) {
                android.media.MediaPlayer mp = new android.media.MediaPlayer();   // as VideoView.openVideo leaves it
                org.robolectric.util.ReflectionHelpers.setField(v, "mMediaPlayer", mp);
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(v, "attachMediaController");
                sv.getOnPreparedListener().onPrepared(mp);
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) videos(((ViewGroup) v).getChildAt(i));
    }

    private void follow() {
        if (!stack.isEmpty()) videos(top().getWindow().getDecorView());
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) start(i);
            else outside.add(i);
        }
        for (int k = stack.size() - 1; k > 0; k--)
            if (stack.get(k).get().isFinishing()) { stack.get(k).pause().stop().destroy(); stack.remove(k); stack.get(k - 1).resume(); }
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() { Dialog d = dialog(); return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(); }

    /** Overlay windows on screen (the call's floating window). */
    List<View> floats() {
        List<View> out = new ArrayList<>();
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v.getLayoutParams() instanceof android.view.WindowManager.LayoutParams && ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).type == 2038) out.add(v);
        return out;
    }

    /** Taps the first visible view whose text contains s (a showing dialog first). */
    void tap(String s) {
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            ListView lv = ((AlertDialog) d).getListView();
            if (lv != null) for (int i = 0; i < lv.getCount(); i++)
                if (String.valueOf(lv.getItemAtPosition(i)).contains(s)) { lv.performItemClick(null, i, i); idle(100); return; }
        }
        View v = find(root(), s, true);
        if (v == null) v = find(root(), s, false);
        for (View f : floats()) if (v == null) v = find(f, s, true);
        if (v == null) throw new AssertionError("no \"" + s + "\" on screen:\n" + screen());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();   // a touch lands on the clickable parent
        v.performClick();
        idle(100);
    }

    void longTap(String s) {
        View v = find(root(), s, false);
        if (v == null) throw new AssertionError("no \"" + s + "\" on screen:\n" + screen());
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        idle(100);
    }

    /** Types into the n-th text field on screen. */
    void type(int n, String s) {
        List<EditText> es = new ArrayList<>();
        collect(root(), es);
        es.get(n).setText(s);
    }

    boolean shows(String s) { return screen().contains(s); }

    /** What the user sees: the top screen's texts (and a showing dialog's), the latest toast. */
    String screen() {
        StringBuilder b = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        dump(top().getWindow().getDecorView(), b);
        Dialog d = dialog();
        if (d != null) {
            b.append("[dialog]\n");
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
                for (int i = 0; i < ((AlertDialog) d).getListView().getCount(); i++) b.append("  ").append(((AlertDialog) d).getListView().getItemAtPosition(i)).append('\n');
            dump(d.getWindow().getDecorView(), b);
        }
        for (View f : floats()) { b.append("[floating window]\n"); dump(f, b); }
        if (ShadowToast.getTextOfLatestToast() != null) b.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return b.toString();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The first visible text view showing s (exactly, or containing it). */
    private static View find(View v, String s, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && !(v instanceof EditText)) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(s) : t.contains(s)) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), s, exact);
            if (r != null) return r;
        }
        return null;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void dump(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) b.append("  [").append(((EditText) v).getText()).append("|").append(((EditText) v).getHint()).append("]\n");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append("  ").append(((TextView) v).getText()).append('\n');
        else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) b.append("  (image ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append("px)\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b);
    }
}
