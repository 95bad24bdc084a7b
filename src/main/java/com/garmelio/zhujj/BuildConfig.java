package com.garmelio.zhujj;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garmelio.zhujj";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 18900;
    public static final String VERSION_NAME = "1.89.0.0";
}
