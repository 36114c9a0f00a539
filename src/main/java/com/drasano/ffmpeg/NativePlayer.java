/*
 * Bridges Java to a native library for stream playback and YUV conversion. Native code pushes each
 * decoded frame into onYuvCallback, which hands it to the one static listener; the conversion
 * methods fill arrays or bitmaps the caller passes in.
 */
package com.drasano.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.torrelin.baselib.listeners.OnYuvListener;

public class NativePlayer {
    /**
     * Only one listener at a time: setting another replaces it, and null turns frame delivery off.
     */
    private static OnYuvListener yuvListener;

    static {
        System.loadLibrary("ffmpeg");
    }

    public static void setYuvListener(OnYuvListener yuvListener) {
        NativePlayer.yuvListener = yuvListener;
    }

    // Called from native code with one decoded stream frame.
    public static void onYuvCallback(int w, int h, byte[] yData, byte[] uData, byte[] vData) {
        if (yuvListener != null) {
            // The listener takes the planes first and the size last, the reverse of the native
            // callback's order.
            yuvListener.onYuvCallback(yData, uData, vData, w, h);
        }
    }

    public static native void init(Context context, Handler handler);

    // Plays an rtsp stream, blocking until it ends or stopPlay is called.
    public static native int startPlay(String url);

    public static native void stopPlay();

    // Fills a preallocated w x h ARGB_8888 bitmap from an I420 frame.
    public static native int i420ToBitmap(byte[] i420, int w, int h, Bitmap bitmap);

    // Planar YUV 4:2:2 (Y, then U and V at w/2 x h) to I420 planes.
    public static native int yuv422ToI420(byte[] src, int w, int h, byte[] y, byte[] u, byte[] v);

    // Packed YUYV to I420 planes.
    public static native int yuyvToI420(byte[] src, int w, int h, byte[] y, byte[] u, byte[] v);
}
