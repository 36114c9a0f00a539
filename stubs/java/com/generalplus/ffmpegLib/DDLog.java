package com.generalplus.ffmpegLib;

import android.util.Log;

// Stands in for the decoder library's log helper (com.generalplus.ffmpegLib.DDLog).
public class DDLog {
    public static void w(String msg) {
        Log.w("ffmpegLib", msg);
    }
}
