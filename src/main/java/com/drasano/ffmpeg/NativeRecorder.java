/*
 * Static calls into the native library, loaded on first use of the class, for writing I420 frames
 * to a file and for scaling I420 frames into other layouts.
 */
package com.drasano.ffmpeg;

public class NativeRecorder {

    static {
        System.loadLibrary("ffmpeg");
    }

    public static native void startRecord(String path, int w, int h);

    public static native boolean isRecordStart();

    public static native void addFrame(byte[] i420, int w, int h);

    public static native void stopRecord();

    // Scales an I420 frame into dst laid out as 0 I420, 1 NV21, 2 NV12 or 3 YV12.
    public static native int yuvScale(byte[] src, int srcW, int srcH, byte[] dst, int dstW, int dstH, int outType);
}
