/*
 * Serves files from the app's cache directory through content URIs, read-only or, when the mode
 * contains "w", read-write with creation. Only the last path segment is used, and it must pass a
 * name check. The other provider operations do nothing.
 */
package com.jalrenex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class ShareFileProvider extends ContentProvider {
    public static final String AUTHORITY = "app.ssc.p2p.share";

    public boolean onCreate() { return true; }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Passes only names starting with play_, upd_, cam or share_ that contain no "..", "/" or
        // "\"; share_a.bin passes, share_..x does not.
        if (name == null || (!name.startsWith("play_") && !name.startsWith("upd_") && !name.startsWith("cam") && !name.startsWith("share_"))
                || name.contains("..") || name.contains("/") || name.contains("\\")) {
            throw new FileNotFoundException("denied");
        }
        File f = new File(getContext().getCacheDir(), name);
        boolean write = mode != null && mode.contains("w");
        // Reading a missing file fails here, while writing creates it through MODE_CREATE.
        if (!write && !f.exists()) throw new FileNotFoundException(name);
        int m = write
                ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)
                : ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(f, m);
    }

    public String getType(Uri uri) { return "application/octet-stream"; }
    public Cursor query(Uri a, String[] b, String c, String[] d, String e) { return null; }
    public Uri insert(Uri a, ContentValues v) { return null; }
    public int delete(Uri a, String s, String[] k) { return 0; }
    public int update(Uri a, ContentValues v, String s, String[] k) { return 0; }
}
