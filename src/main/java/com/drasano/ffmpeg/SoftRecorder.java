/*
 * Native recorder set up with size, type and output path, then fed I420 frames with millisecond
 * timestamps.
 */
package com.drasano.ffmpeg;

public class SoftRecorder {

    static {
        System.loadLibrary("ffmpeg");
    }

    public static native void initRecorder(int w, int h, int type, String path);

    public static native void sendFrame(byte[] i420, long ptsMs);

    public static native void stopRecord();
}
