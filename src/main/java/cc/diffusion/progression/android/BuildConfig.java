package cc.diffusion.progression.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cc.diffusion.progression.android.intelcom";
    public static final String BUILD_TYPE = "playstore";
    public static final String COUNTRIES = "CA,US";
    public static final boolean DEBUG = false;
    public static final String ENV_LIST_URL = "https://environments.example/server/mobile_environments.jsp";
    public static final String FLAVOR = "intelcom";
    public static final long TIMESTAMP = 1724691544194L;
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.4.1";
}
