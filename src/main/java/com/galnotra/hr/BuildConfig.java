package com.galnotra.hr;

/**
 * Automatic configuration constants for the build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galnotra.hr";
  public static final String BUILD_TYPE = "release";
  public static final String OLD_TOKEN = "";
  public static final String VERSION_NAME = "2.2";
  public static final int VERSION_CODE = 4;
}
