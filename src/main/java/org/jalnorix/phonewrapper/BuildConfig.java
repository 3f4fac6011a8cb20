package org.jalnorix.phonewrapper;

/**
 * Android build metadata for the Phone wrapper.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "org.jalnorix.phonewrapper";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 139;
  public static final String VERSION_NAME = "1.3.9";
}
