/*
 * Small view helpers shared by the screens: dp to pixels, and a QR code drawn into a Bitmap with
 * zxing's writer (black modules on white, a one-module margin).
 */
package com.jalrenex.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

final class Ui {
    private Ui() {}

    static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }

    static Bitmap qrBitmap(String text, int px) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, Collections.singletonMap(EncodeHintType.MARGIN, 1));
        int w = m.getWidth(), h = m.getHeight();
        int[] pix = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) pix[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(pix, 0, w, 0, 0, w, h);
        return b;
    }
}
