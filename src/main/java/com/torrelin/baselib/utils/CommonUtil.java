/*
 * Static helpers that read the app's own package data and set one runtime flag by reflection.
 */
package com.torrelin.baselib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CommonUtil {

    public static String getAppVersionName(Context context) {
        try {
            // Returns null only when the package lookup throws NameNotFoundException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the authority of the FileProvider declared in the manifest, or null when there is none
     */
    public static String getFileProviderAuthority(Context context) {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    // Matches the exact class name only, so a provider declared as a subclass of
                    // FileProvider is not found. When several providers match, the first one wins.
                    if ("androidx.core.content.FileProvider".equals(provider.name)) {
                        return provider.authority;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when no provider matched or the package lookup failed.
        return null;
    }

    /**
     * Stops Android P from showing its dialog about the use of non-SDK interfaces.
     */
    public static void closeAndroidPDialog() {
        try {
            // Reflection reaches the current ActivityThread and sets its mHiddenApiWarningShown
            // field to true.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Field shown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(current.invoke(null), true);
        } catch (Exception e) {
            DDLog.w("closeAndroidPDialog:" + e.getMessage());
        }
    }
}
