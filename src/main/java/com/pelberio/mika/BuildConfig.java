package com.pelberio.mika;

/**
 * Compile-time build metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean COMPANION_MODE = true;
    public static final boolean ADB_LOGS = false;
    public static final String APPLICATION_ID = "com.applymia.phone";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "applymia";
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "0.1.42";
    public static final boolean BETA = true;
    public static final String GIT_HASH = "807d687";
    public static final String DEFAULT_BIND_API = "https://www.service.example/api/phone/bind/confirm";
}
