/*
 * Packs notification data into a Bundle under five fixed keys, and later rebuilds from that Bundle
 * an Intent that opens AppLauncherActivity. Both directions use the same EXTRA_KEY constants, so a
 * key missing from the Bundle is read back as null. Remote pushes get the remote-launch action,
 * while local ones take the action passed by the caller.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Factory for launch intents.
 */
final class AppLaunchIntentFactory {

    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_ID = "id";
    public static final String EXTRA_KEY_MESSAGE = "message";
    public static final String EXTRA_KEY_EXTRA = "extra";
    public static final String EXTRA_KEY_ENVELOP = "envelop";


    private AppLaunchIntentFactory() {
    }


    /**
     * Create Bundle extra.
     *
     * @param pushDataModel Push content.
     * @return Bundle object.
     */
    @NonNull
    public static Bundle createBundleExtra(@NonNull PushRemoteDataModel pushDataModel) {

        // For a remote push the id is the message id, and "extra" and "envelop" both carry the
        // same JSON data as text.
        return createBundleExtra(
                NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION,
                pushDataModel.getMessageId(),
                pushDataModel.getMessage(),
                pushDataModel.getJsonData().toString(),
                pushDataModel.getJsonData()
        );
    }


    /**
     * Create Bundle extra.
     *
     * @param pushDataModel Local push content.
     * @return Bundle object.
     */
    @NonNull
    public static Bundle createBundleExtra(@NonNull String action, @NonNull PushLocalDataModel pushDataModel) {

        // For a local push, "extra" holds the model's toString output while "envelop" holds its
        // JSON data.
        return createBundleExtra(
                action,
                pushDataModel.getId(),
                pushDataModel.getMessage(),
                pushDataModel.toString(),
                pushDataModel.getJsonData()
        );
    }


    /**
     * Create Bundle extra.
     *
     * @param action Push content.
     * @param id     Push content.
     * @param extra  Push content.
     * @return Bundle object.
     */
    private static Bundle createBundleExtra(@NonNull String action, @NonNull String id,
                                            @NonNull String message, @NonNull String extra, @NonNull JSONObject envelop) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_ACTION, action);
        bundle.putString(EXTRA_KEY_ID, id);
        bundle.putString(EXTRA_KEY_MESSAGE, message);
        bundle.putString(EXTRA_KEY_EXTRA, extra);
        // The JSON object is stored in its string form, so a receiver must parse it back.
        bundle.putString(EXTRA_KEY_ENVELOP, envelop.toString());

        return bundle;
    }


    public static Intent getIntentFromBundleExtra(@NonNull Context applicationContext,
                                                  @NonNull Bundle bundleExtra) {
        String packageName = applicationContext.getPackageName();
        Intent intent = new Intent();

        // getString returns null for a key absent from the bundle, and that null is copied as the
        // extra.
        intent.putExtra(EXTRA_KEY_ACTION, bundleExtra.getString(EXTRA_KEY_ACTION));
        intent.putExtra(EXTRA_KEY_ID, bundleExtra.getString(EXTRA_KEY_ID));
        intent.putExtra(EXTRA_KEY_MESSAGE, bundleExtra.getString(EXTRA_KEY_MESSAGE));
        intent.putExtra(EXTRA_KEY_EXTRA, bundleExtra.getString(EXTRA_KEY_EXTRA));
        intent.putExtra(EXTRA_KEY_ENVELOP, bundleExtra.getString(EXTRA_KEY_ENVELOP));

        // The component is set explicitly by package and class name, so the intent targets only
        // AppLauncherActivity in this app.
        intent.setClassName(packageName, AppLauncherActivity.class.getCanonicalName());
        // NEW_TASK lets the intent be started from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP brings an existing AppLauncherActivity to the top instead of stacking a new
        // instance.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        return intent;
    }
}
