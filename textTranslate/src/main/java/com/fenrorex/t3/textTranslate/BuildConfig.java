package com.fenrorex.t3.textTranslate;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.fenrorex.t3.textTranslate";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "t3_texttranslate";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "V1.0.0";
}
