package com.obtarel.localnotifications;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obtarel.localnotifications";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: debug
  public static final String GIT_HASH = "java.lang.UNIXProcess@161a8c6c";
  public static final String KIT_VERSION_CODE = "1.1.0";
}
