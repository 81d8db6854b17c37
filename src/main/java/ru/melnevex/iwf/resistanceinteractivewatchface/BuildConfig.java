package ru.melnevex.iwf.resistanceinteractivewatchface;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.melnevex.iwf.resistanceinteractivewatchface";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minApi20";
  public static final int VERSION_CODE = 10100;
  public static final String VERSION_NAME = "1.0-wear1";
}
