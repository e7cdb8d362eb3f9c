package cc.diffusion.progression.android.intelcom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.diffusion.progression.android.intelcom";
  public static final String BUILD_TYPE = "playstore";
  public static final String FLAVOR = "intelcom";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.3.3";
  public static final String ENV_LIST_URL = "https://mobile-config.example/server/mobile_environments.jsp";
  public static final String COUNTRIES = "CA,US";
  public static final long TIMESTAMP = 1632513643733L;
}
