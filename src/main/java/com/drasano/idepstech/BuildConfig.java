package com.drasano.idepstech;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tony.molink.tonseecamview";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 108;
    public static final String VERSION_NAME = "v3.5.0";
    public static final String MediaDir = "DEPSTECH";
    public static final boolean isRegister = false;
    public static final String RequestName = "DEPSTECH";
    public static final String Target = "DEPSTECH";
    public static final String FLAVOR = "Depstech_GooglePlay";
}
