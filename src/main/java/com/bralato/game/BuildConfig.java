package com.bralato.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.bralato.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uni";
  public static final int VERSION_CODE = 469023;
  public static final String VERSION_NAME = "0.1.0-37";
  public static final String VARIANT = "uni";
}
