/*
 * Converts RGBA bytes to one of four 4:2:0 layouts with a single loop. It writes a Y byte for
 * every pixel, and U and V from the top-left pixel of each 2x2 block, without averaging. The
 * public methods differ only in where U and V start and in whether they interleave. out must hold
 * w * h * 3 / 2 bytes.
 */
package com.drasano.yuv;

/**
 * Converts RGBA bytes (an ARGB_8888 bitmap's copyPixelsToBuffer) into 4:2:0 layouts.
 */
public class YuvUtils {

    public void rgbToI420(byte[] rgba, int w, int h, byte[] out) {
        // For a 4 x 2 image: Y fills bytes 0-7, U bytes 8-9 and V bytes 10-11.
        convert(rgba, w, h, out, w * h, w * h * 5 / 4, 1);
    }

    public void rgbToYV12(byte[] rgba, int w, int h, byte[] out) {
        convert(rgba, w, h, out, w * h * 5 / 4, w * h, 1);
    }

    public void rgbToNV12(byte[] rgba, int w, int h, byte[] out) {
        // Step 2 interleaves the chroma: U goes to even offsets after Y and V to the odd ones.
        convert(rgba, w, h, out, w * h, w * h + 1, 2);
    }

    public void rgbToNV21(byte[] rgba, int w, int h, byte[] out) {
        convert(rgba, w, h, out, w * h + 1, w * h, 2);
    }

    // uOff/vOff: where the first U and V samples go; step: distance between chroma samples.
    private void convert(byte[] rgba, int w, int h, byte[] out, int uOff, int vOff, int step) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int p = (j * w + i) * 4;
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                // Integer BT.601 weights scaled by 256, rounded by the +128 and shifted back.
                out[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    // Index of the 2x2 block; with w = 4, pixel (2, 2) gives 1 * 2 + 1 = 3.
                    int c = (j / 2) * (w / 2) + i / 2;
                    out[uOff + c * step] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[vOff + c * step] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
