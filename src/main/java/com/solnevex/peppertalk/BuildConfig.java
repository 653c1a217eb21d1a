package com.solnevex.peppertalk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solnevex.peppertalk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "0.6.2";
    // Fields from build type: release
    public static final boolean DEBUG_MODE = false;
}
