package com.valrara.syralix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.valrara.syralix";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 516;

  public static final String VERSION_NAME = "3.2.1";
}
