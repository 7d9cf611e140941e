package obvetra.application.evvolin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "obvetra.application.evvolin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.12.10";
  public static final boolean USE_CRASHLYTICS = true;
  public static final boolean USE_GOOGLE_ANALYTICS = true;
  public static final int VERSION_CODE = 339;
}
