package com.fenrovo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenrovo.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 214;
  public static final String VERSION_NAME = "2.1.0";
  // Fields from the variant
  public static final boolean GOLD = false;
}
