package com.lorletor.waiter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final java.lang.String APPLICATION_ID = "com.lorletor.waiter";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final java.lang.String VERSION_NAME = "2.38";
  public static final int VERSION_CODE = 40;
}
