package com.evlevan.crossdj;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.virtualcubasedj.cubasisdjmixer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullPlayStore";
  public static final int VERSION_CODE = 2122010401;
  public static final String VERSION_NAME = "3.5.9";
  // Field from product flavor: full
  public static final String FLAVOR_product = "full";
  // Field from product flavor: playStore
  public static final String FLAVOR_store = "playStore";
}
