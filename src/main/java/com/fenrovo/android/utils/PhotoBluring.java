/*
 * Blurs a photo by shrinking it to an eighth of each side, averaging every pixel of the small copy
 * over a 5x5 window with edge pixels repeated, then scaling back to the original size. The
 * caller's bitmap is not changed, and a fresh bitmap is returned.
 */
package com.fenrovo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a blurred copy of a photo: shrink, box-blur the small copy, scale back up.
 */
public class PhotoBluring {

    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    /** Returns null for a null bitmap. */
    public static Bitmap blur(Context context, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        // Integer division floored at 1: a 100x7 photo gives a 12x1 small copy.
        int w = Math.max(1, bitmap.getWidth() / SCALE);
        int h = Math.max(1, bitmap.getHeight() / SCALE);
        // The mutable ARGB_8888 copy lets setPixels below write into it and fixes the layout the
        // shifts unpack.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    // Clamping repeats edge pixels, so n is always 25 and corners weigh their
                    // border pixels more.
                    int yy = Math.min(h - 1, Math.max(0, y + dy));
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        int c = px[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                        // The unsigned shift keeps alpha positive; each sum stays under 25 * 255.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Integer division truncates each channel average.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        small.setPixels(out, 0, w, 0, 0, w, h);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
