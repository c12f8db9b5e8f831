package com.renvera.visorbox.detector.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String DATABASE_NAME = "vbdetector.db";
  public static final Integer DATABASE_VERSION = 5;
  public static final String LIBRARY_PACKAGE_NAME = "com.renvera.visorbox.detector.android";
  public static final String BUILD_TYPE = "release";
}
