package com.renvera.visorbox.app.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvera.visorbox.app.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.0";
  public static final int VERSION_CODE = 36;
  public static final String CONTACT_EMAIL = "info@sample-apps.example";
  public static final String CONTACT_WEBSITE = "https://sample-apps.example";
  public static final String DISCLOSURE_URL = "https://sample-apps.example/impressum";
  public static final String IBEACON_UUID = "";
  public static final String PRIVACY_POLICY_URL = "https://sample-apps.example/datenschutz";
  public static final boolean SHOW_ADD_SIMULATED_VISOR_BOX_MENU_ITEM = false;
  public static final String VISOR_BOX_SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
}
