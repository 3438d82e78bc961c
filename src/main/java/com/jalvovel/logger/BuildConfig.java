package com.jalvovel.logger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jalvovel.logger";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.1.5";
  public static final String TIANDITU_KEY = "YOUR_TIANDITU_KEY";
  public static final String ALIYUN_ASR_KEY = "YOUR_ALIYUN_ASR_KEY";
}
