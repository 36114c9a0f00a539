package com.hjq.xtoast;

import android.app.Activity;
import android.widget.Toast;

// Stands in for the toast helper of the XToast package: a plain Toast with the message.
public class MyToast {

    public static void showSucceed(Activity activity, String msg) {
        show(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void showWarn(Activity activity, String msg) {
        show(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void showFail(Activity activity, String msg) {
        show(activity, msg, Toast.LENGTH_SHORT);
    }

    public static void showWarnWithTime(Activity activity, String msg, int durationMs) {
        show(activity, msg, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    private static void show(final Activity activity, final String msg, final int length) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, length).show();
            }
        });
    }
}
