package com.garvanor.play;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvanor.play";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2.1.20";
  public static final String LAUNCH_URL = "https://host.example/applications/pwa/index.html?src=app";
  public static final String HOSTS = "host.example";
  public static final String ORIGINS = "https://host.example";
  public static final String PUSH_PREFIX = "fr_";
  public static final String UPDATE_URL = "https://host.example/applications/pwa/app/latest.json";
  public static final String REPORT_URL = "https://host.example/api/crash-report";
}
