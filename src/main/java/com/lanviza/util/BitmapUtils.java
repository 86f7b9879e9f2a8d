/*
 * Converts images between forms: a Bitmap to PNG bytes, and RGBA bytes to packed ARGB ints.
 */
package com.lanviza.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class BitmapUtils {

    /**
     * The bitmap as a PNG file.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * RGBA bytes, four a pixel, as ARGB pixels.
     */
    public static int[] toArgb(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The & 0xFF undoes sign extension of Java's signed bytes; RGBA bytes 0x11, 0x22,
            // 0x33, 0xFF pack to 0xFF112233. data must hold at least width*height*4 bytes.
            int r = data[i * 4] & 0xFF;
            int g = data[i * 4 + 1] & 0xFF;
            int b = data[i * 4 + 2] & 0xFF;
            int a = data[i * 4 + 3] & 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }
}
