package in.gallavel.pos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "in.gallavel.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "live";
  public static final String POS_ORIGIN = "https://staff.pos-origin.example";
  public static final String TEST_BASE = "";
  public static final boolean TEST_LINK = false;
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "3.2";
}
