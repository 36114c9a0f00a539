/*
 * Each level writes the message to logcat under the tag ddlog and also passes the level letter and
 * message to LogSaveManager, so every call does both.
 */
package com.torrelin.baselib.utils;

import android.util.Log;

import com.torrelin.baselib.LogSaveManager;

public class DDLog {
    private static final String TAG = "ddlog";

    public static void d(String msg) {
        Log.d(TAG, msg);
        LogSaveManager.getInstance().save("D", msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
        LogSaveManager.getInstance().save("I", msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
        LogSaveManager.getInstance().save("W", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        LogSaveManager.getInstance().save("E", msg);
    }
}
