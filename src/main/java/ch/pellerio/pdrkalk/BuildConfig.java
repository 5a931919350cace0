package ch.pellerio.pdrkalk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ch.pellerio.pdrkalk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 426063;
  public static final String VERSION_NAME = "4.26.63";
}
