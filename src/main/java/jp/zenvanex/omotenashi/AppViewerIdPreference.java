package jp.zenvanex.omotenashi;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The AppViewerID that the API server assigned to this install, kept in the app's preferences.
 */
class AppViewerIdPreference {

    private static final String PREFERENCE_KEY_APP_VIEWER_ID = "appViewerId";

    private AppViewerIdPreference() {
    }

    /**
     * @return the AppViewerID, or an empty string while none is assigned
     */
    @NonNull
    public static String safeGet() {
        SharedPreferences pref = Omotenashi.getPreferences();
        return pref == null ? "" : pref.getString(PREFERENCE_KEY_APP_VIEWER_ID, "");
    }

    static void set(@NonNull String appViewerId) {
        Omotenashi.getPreferences().edit().putString(PREFERENCE_KEY_APP_VIEWER_ID, appViewerId).apply();
    }
}
