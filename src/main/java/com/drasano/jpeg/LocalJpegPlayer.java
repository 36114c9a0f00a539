package com.drasano.jpeg;

import com.generalplus.ffmpegLib.DDLog;
import com.torrelin.baselib.listeners.OnYuvListener;

public class LocalJpegPlayer {
    private static int fps = 0;
    private static long lastFpsTime = 0;
    private static OnFpsListener fpsListener;
    private static OnYuvListener yuvListener;

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // first use.
        System.loadLibrary("ffmpeg");
    }

    public static void setYuvListener(OnYuvListener yuvListener) {
        LocalJpegPlayer.yuvListener = yuvListener;
    }

    public static void setFpsListener(OnFpsListener fpsListener) {
        LocalJpegPlayer.fpsListener = fpsListener;
    }

    /**
     * Called from native code with one decoded YUV frame.
     *
     * @param w     frame width
     * @param h     frame height
     * @param yData Y plane
     * @param uData U plane
     * @param vData V plane
     */
    public static void onYuvCallback(int w, int h, byte[] yData, byte[] uData, byte[] vData) {
        fps++;
        // Since lastFpsTime starts at 0, the first frame closes a window at once and reports 1;
        // after that, each report covers at least 1000 ms.
        if (System.currentTimeMillis() - lastFpsTime >= 1000) {
            DDLog.w(" real fps:" + fps);
            if (fpsListener != null) {
                fpsListener.onFps(fps);
            }
            fps = 0;
            lastFpsTime = System.currentTimeMillis();
        }
        if (yuvListener != null) {
            // The listener takes the planes first and the size last, the reverse of this
            // callback's order.
            yuvListener.onYuvCallback(yData, uData, vData, w, h);
        }
    }

    public interface OnFpsListener {
        public void onFps(int fps);
    }


    // 视频解码
    public static native int decode(byte[] data, int h264_enable);

    // 初始化视频解码器
    public static native int init();

    // 释放变量
    public static native void destory();

    // 暂停线程（视频解码）
    public static native void pause();

    // 恢复线程（视频解码）
    public static native void resume();
}
