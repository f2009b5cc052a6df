package io.mpos.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.mpos.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 22900;
  public static final String VERSION_NAME = "2.29.0";
  // Field from build type: release
  public static final boolean DEBUG_BUILD = false;
}
