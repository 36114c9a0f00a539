/*
 * Reports whether the device declares the USB host feature.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class OTGChecker {
    public static boolean isSupportOTG(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
