package com.galnoto.deepseafishio;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.galnoto.deepseafishio";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 202404121;

  public static final String VERSION_NAME = "1.0.8";
}
