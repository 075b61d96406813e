package com.lantarex.foodgod;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lantarex.foodgod";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "1.4";
    public static final String WEB_BASE = "https://foodapp.example/\u98df\u795e/";
}
