package dk.tallazo.coop.generic;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.coop.kvickly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kvickly";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "2.1.6";
}
