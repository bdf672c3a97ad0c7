package com.galrilio.pyld;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.pyld.mi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomiPyld";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.0.34";
  public static final String FLAVOR_channel = "xiaomi";
  public static final String FLAVOR_game = "pyld";
  public static final boolean CLEAR_LAYA_CACHE = false;
  public static final boolean LOG_DEBUG = false;
}
