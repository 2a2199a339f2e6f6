package jp.zenvanex.omotenashi.push;

// Fields from the variant.
public final class BuildConfig {
  public static final String APPLICATION_ID = "jp.zenvanex.omotenashi.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "push";
  public static final int VERSION_CODE = 40300;
  public static final String VERSION_NAME = "4.3.0";
  // Fields from build type: release
  public static final boolean DEBUG = false;
}
