package com.drasano.idepstech.utils;

import com.drasano.idepstech.BuildConfig;

/**
 * Both checks compare the build's fixed flavor, so isEutto always returns false and isDepstech
 * always returns true.
 */
public class FlavorUtils {
    private static final String FLAVOR_EUTTO = "Eutto";
    private static final String FLAVOR_DEPSTECH_GOOGLE = "Depstech_GooglePlay";

    public static boolean isEutto() {
        return BuildConfig.FLAVOR.toLowerCase().equals(FLAVOR_EUTTO.toLowerCase());
    }

    public static boolean isDepstech() {
        return BuildConfig.FLAVOR.toLowerCase().equals(FLAVOR_DEPSTECH_GOOGLE.toLowerCase());
    }
}
