package hitech.com.safetynetemergency;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "hitech.com.safetynetemergency";
  public static final String BUILD_TYPE = "AGUASCALIENTES";
  public static final int VERSION_CODE = 1802;
  public static final String VERSION_NAME = "1.4.1802-AGUASCALIENTES";
  public static final long TIMESTAMP = 1680280501896L;
}
