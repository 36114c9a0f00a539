package com.drasano.idepstech.utils;

/**
 * Both checks compare fixed constants, so isEutto always returns false and isDepstech always
 * returns true.
 */
public class FlavorUtils {
    private static final String FLAVOR_EUTTO = "Eutto";
    private static final String FLAVOR_DEPSTECH_GOOGLE = "Depstech_GooglePlay";

    public static boolean isEutto() {
        // Compares two different fixed names, so the result is false on every call.
        return FLAVOR_DEPSTECH_GOOGLE.toLowerCase().equals(FLAVOR_EUTTO.toLowerCase());
    }

    public static boolean isDepstech() {
        return FLAVOR_DEPSTECH_GOOGLE.toLowerCase().equals(FLAVOR_DEPSTECH_GOOGLE.toLowerCase());
    }
}
