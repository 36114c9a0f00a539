/*
 * Time and text formatting helpers; all formatting uses Locale.US so digits stay ASCII.
 */
package com.torrelin.baselib.utils;

import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtil {

    /**
     * The current time as a file-name stem, e.g. "20240131_154502".
     */
    public static String formatCurTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * @return "HH:mm:ss"
     */
    public static String getFormatTime(int seconds) {
        // Example: 3725 gives 01:02:05; hours are not wrapped at 24.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * @return "mm:ss", or "HH:mm:ss" from one hour on
     */
    public static String formatDuration(long ms) {
        // Example: 65000 ms gives 01:05 and 3600000 ms gives 01:00:00; leftover milliseconds are
        // dropped.
        int seconds = (int) (ms / 1000);
        if (seconds >= 3600) {
            return getFormatTime(seconds);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatCreateTime(long time) {
        // time is in milliseconds since the epoch and is shown in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
