package com.lanviza.image;

/**
 * A raw frame: RGBA bytes, four a pixel, row by row.
 */
public class RawImage {
    private final byte[] data;
    private final int width;
    private final int height;
    public int[] pixels;

    public RawImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
