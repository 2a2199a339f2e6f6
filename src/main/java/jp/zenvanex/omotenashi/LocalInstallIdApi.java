package jp.zenvanex.omotenashi;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * The install ID: made once on this device and kept in the app's preferences.
 */
class LocalInstallIdApi {

    private static final String PREFERENCE_KEY_INSTALL_ID = "installId";

    private LocalInstallIdApi() {
    }

    /**
     * @return the install ID, or null before Omotenashi.initialize has made one
     */
    @Nullable
    public static String getInstallId() {
        SharedPreferences pref = Omotenashi.getPreferences();
        return pref == null ? null : pref.getString(PREFERENCE_KEY_INSTALL_ID, null);
    }

    static void createInstallIdIfNeeded() {
        if (getInstallId() == null) {
            Omotenashi.getPreferences().edit()
                    .putString(PREFERENCE_KEY_INSTALL_ID, UUID.randomUUID().toString())
                    .apply();
        }
    }
}
