/*
 * Keeps push settings in one private SharedPreferences file: the registration id, the
 * notifications flag, the dialog flag and the sandbox flag. Each accessor reopens the file and
 * writes with apply, so disk writes are asynchronous but later reads in the same process see the
 * new value. Changing the notifications flag also reports the new state to the server through
 * Omotenashi.sendIsEnablePush and relays the outcome to the registered PushCallback.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.EventApiListener;
import jp.zenvanex.omotenashi.Omotenashi;

class UtilUserPrefs {
    private Context _context;
    /**
     * Used as the preferences file name; changing it would leave previously saved values unread.
     */
    private final String _prefix;

    private static final String PREFERENCE_KEY_REGISTRATIONID = "registrationId";
    private static final String PREFERENCE_KEY_NOTIFICATIONSENABLED = "notificationsEnabled";
    private static final String PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG =
            "enableNotificationDialog";
    private static final String PREFERENCE_KEY_ISPUSHSANDBOX = "isPushSandbox";

    public UtilUserPrefs(@NonNull Context context) {
        _prefix = "com_lanvanex_konect_sdk_push";
        _context = context;
    }

    // ------------------------------------------------------
    // Public Accessor
    // ------------------------------------------------------

    /**
     * save registration ID.
     * @param registrationId : registration ID for sending push message
     */
    public void setRegistrationId(@NonNull String registrationId) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = pref.edit();
        e.putString(PREFERENCE_KEY_REGISTRATIONID, registrationId);
        e.apply();
    }

    /**
     * get registration iD
     * @return registration iD
     */
    @NonNull
    public String getRegistrationId() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        // Returns an empty string until an id has been saved.
        return pref.getString(PREFERENCE_KEY_REGISTRATIONID,"");
    }

    /**
     * save notification enabled user's settings.
     * @param isEnable :enabled notification
     */
    public void setNotificationsEnabled(final boolean isEnable) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, isEnable);
        e.apply();
        // The stored sandbox flag is read after the local save and sent along with the new state.
        boolean isSandbox = isPushSandbox();
        // The local value is saved before the request and kept whatever the server answers. The
        // outcome reaches the app only through onNotificationEnableChanged, and only if a callback
        // is registered.
        Omotenashi.sendIsEnablePush(isEnable, isSandbox, new EventApiListener() {
            @Override
            public void onRequestResult(boolean isSuccess) {
                PushCallback callback = PushInternal.getInstance().getCallback();
                if (callback != null) {
                    callback.onNotificationEnableChanged(
                            PushCallback.Result.getResult(isSuccess));
                }
            }
        });
    }

    /**
     * get notification enable/disable user's setting state.
     * @return enabled(true)/disabled(false)
     */
    public boolean isNotificationsEnabled() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        // Notifications count as enabled until the user turns them off.
        return pref.getBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, true);
    }

    /**
     * save notification dialog enabled user's settings.
     * @param isEnable :enabled notification
     */
    public void setEnableNotificationDialog(final boolean isEnable) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG, isEnable);
        e.apply();
    }

    /**
     * get notification dialog enable/disable user's setting state.
     * @return enabled(true)/disabled(false)
     */
    public boolean isEnableNotificationDialog() {
        // Precedence: a value the user has saved wins; otherwise the ConfigModel default applies.
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        ConfigModel configModel = new ConfigModel(_context);
        boolean isEnable = true; // Default: true
        if(configModel != null) {
            isEnable = configModel.getNotificationDialog(); // ConfigModel default value
            // Without a saved key the ConfigModel value stands, so the config default can still
            // change for users who never set the option.
            if (pref.contains(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG)) { // If user defined value(Overwrite ConfigModel default value)
                isEnable = pref.getBoolean(PREFERENCE_KEY_ENABLENOTIFICATIONDIALOG,
                        isEnable);
            }
        }
        return isEnable;
    }

    /**
     * Save push sandbox settings.
     * @param isPushSandbox : is push sandbox mode
     */
    public void setIsPushSandbox(final boolean isPushSandbox) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, isPushSandbox);
        e.apply();
    }

    /**
     * get push sandbox state.
     * @return push sandbox mode or not
     */
    public boolean isPushSandbox() {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        // Sandbox mode is off unless it has been set explicitly.
        return pref.getBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, false);
    }
}
