/*
 * Each chroma plane holds a quarter of the luma samples, so y needs width*height bytes and u and v
 * need a quarter of that each.
 */
package com.drasano.idepstech.utils;

import com.torrelin.baselib.config.GlobalState;

/**
 * Packs the three I420 planes into one width*height*3/2 buffer in the target layout.
 */
public class YuvTransformer {
    public static byte[] yuv420To(byte[] y, byte[] u, byte[] v, int width, int height, GlobalState.YUV_FORMAT target) {
        // Example: 640x480 gives ySize 307200, uvSize 76800 and a 460800-byte output.
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] out = new byte[ySize * 3 / 2];
        System.arraycopy(y, 0, out, 0, ySize);
        switch (target) {
            case YV12:
                // YV12 stores the V plane before the U plane.
                System.arraycopy(v, 0, out, ySize, uvSize);
                System.arraycopy(u, 0, out, ySize + uvSize, uvSize);
                break;
            case NV12:
            case NV21:
                byte[] first = target == GlobalState.YUV_FORMAT.NV12 ? u : v;
                byte[] second = target == GlobalState.YUV_FORMAT.NV12 ? v : u;
                // Interleaves the chroma samples one byte each: NV12 as U,V pairs and NV21 as V,U
                // pairs, so the chroma area is 2*uvSize bytes.
                for (int i = 0; i < uvSize; i++) {
                    out[ySize + 2 * i] = first[i];
                    out[ySize + 2 * i + 1] = second[i];
                }
                break;
            // I420, and any other value, keeps U then V as separate planes.
            default:
                System.arraycopy(u, 0, out, ySize, uvSize);
                System.arraycopy(v, 0, out, ySize + uvSize, uvSize);
                break;
        }
        return out;
    }
}
