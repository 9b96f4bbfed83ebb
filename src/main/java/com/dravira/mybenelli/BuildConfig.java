package com.dravira.mybenelli;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravira.mybenelli";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 400000032;
  public static final String VERSION_NAME = "402.0.0";
}
