package com.lanlavo.std_client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlavo.std_client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standardClient";
  public static final int VERSION_CODE = 1251;
  public static final String VERSION_NAME = "12.51";
}
