package com.obtarel.west.beer.memtrack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtarel.west.beer.memtrack";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final String GIT_HASH = "java.lang.UNIXProcess@673e76b3";
  public static final String KIT_VERSION_CODE = "1.1.0";
}
