/*
 * Holds this SDK's version and edition strings as constants behind static getters.
 */
package jp.zenvanex.omotenashi;

class SdkVersion {
    private static final String mSdkVersion = "2.7.3";
    private static final String mSdkEdition = "";

    public static String getSdkVersion() {
        return mSdkVersion;
    }

    public static String getSdkEdition() {
        return mSdkEdition;
    }
}
