package com.teltalio.union.zyht;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.teltalio.union.mmdsh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mmdsh";
  public static final int VERSION_CODE = 2017103100;
  public static final String VERSION_NAME = "3.7.30";
}
