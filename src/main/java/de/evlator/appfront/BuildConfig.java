package de.evlator.appfront;

/**
 * Automatically generated class. Do not modify.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.colibri.wifidbregio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stuttgart";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.3";
}
