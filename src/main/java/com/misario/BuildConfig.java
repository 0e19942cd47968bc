package com.misario;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.misario";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 500500027;
  public static final String VERSION_NAME = "5.2.2";
  // Fields from build type: release
  public static final Boolean DEV = false;
}
