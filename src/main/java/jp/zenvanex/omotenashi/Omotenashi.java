/*
 * The SDK keeps the application context and the API base URL that initialize reads from the
 * manifest. Each public send call becomes an EventRequest that POSTs a string map to one path
 * under that base URL and reports success or failure to an optional listener. initialize must run
 * before anything else, because getPreferences returns null until sContext is set and getUrl
 * appends the path to sApiUrl. Only the conversion request turns off retry and reads the response
 * body; the other requests just report true or false.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's core. The host app calls initialize before Push.initialize.
 */
public final class Omotenashi {

    /** AndroidManifest.xml meta-data key of the API server's URL. */
    private static final String KEY_API_URL = "OMOTENASHI_API_URL";
    /**
     * The install ID and the AppViewerID are both stored in this one preferences file.
     */
    private static final String PREFERENCE_NAME = "jp_zenvanex_omotenashi";

    /**
     * These paths are appended to the manifest URL, so a base URL ending in "/api" sends token
     * requests to ".../api/push/token".
     */
    private static final String PATH_CONVERSION = "/conversion";
    private static final String PATH_PUSH_TOKEN = "/push/token";
    private static final String PATH_PUSH_ENABLE = "/push/enable";
    private static final String PATH_PUSH_LAUNCH = "/push/launch";

    /**
     * Both fields are volatile, so values written by initialize on the main thread are visible to
     * request code running on other threads.
     */
    @Nullable private static volatile Context sContext;
    @Nullable private static volatile String sApiUrl;

    private Omotenashi() {
    }

    /**
     * Reads the API server's URL from the manifest, makes sure an install ID exists and, while
     * there is no AppViewerID, sends the conversion request whose answer stores it.
     *
     * @throws InvalidSettingException when OMOTENASHI_API_URL is not defined
     */
    public static void initialize(@NonNull Context context) {
        // The application context is kept rather than the caller's, so this static field never
        // holds an Activity such as MainActivity.
        Context appContext = context.getApplicationContext();
        String apiUrl;
        try {
            ApplicationInfo appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all gives a null bundle, and it is handled the same
            // way as a missing key.
            apiUrl = appInfo.metaData == null ? null : appInfo.metaData.getString(KEY_API_URL);
        } catch (PackageManager.NameNotFoundException ignored) {
            // The checked exception is rethrown as an unchecked one, so initialize declares
            // nothing for callers to catch.
            throw new RuntimeException(String.format("Package (%s) not found.", appContext.getPackageName()));
        }
        if (apiUrl == null) {
            throw new InvalidSettingException(KEY_API_URL, "is not properly defined in AndroidManifest.xml");
        }
        // These are stored only after the URL check passes, so a failed call leaves the earlier
        // values in place. A later successful call replaces the URL that new requests go to.
        sContext = appContext;
        sApiUrl = apiUrl;
        OmoteLog.v("AndroidManifest.xml defines %s = %s", KEY_API_URL, apiUrl);

        // This has to come after sContext is set, because it writes through getPreferences.
        LocalInstallIdApi.createInstallIdIfNeeded();
        // An empty value means no ID has been stored yet. The conversion is therefore repeated on
        // each initialize until one answer stores an ID.
        if (AppViewerIdPreference.safeGet().isEmpty()) {
            // The conversion asks for the AppViewerID, so it can't wait for it. A replayed request's
            // answer is dropped, so it is not queued for retry either.
            new EventRequest(PATH_CONVERSION, new HashMap<String, String>(), null) {
                @Override
                protected boolean isRetryEnabled() {
                    return false;
                }

                @Override
                public void onRequestSuccess(String resBody) {
                    try {
                        // A body that is not JSON, or one without "app_viewer_id", throws
                        // JSONException. The exception is logged and nothing is stored.
                        AppViewerIdPreference.set(new JSONObject(resBody).getString("app_viewer_id"));
                    } catch (JSONException e) {
                        OmoteLog.printStackTrace(e);
                    }
                }
            }.doSend();
        }
    }

    public static void sendUidAndToken(@NonNull String registrationId, @NonNull String country,
                                       boolean isPushSandbox, @Nullable EventApiListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", registrationId);
        params.put("country", country);
        // String.valueOf turns the booleans into "true" or "false", because the body carries only
        // strings.
        params.put("sandbox", String.valueOf(isPushSandbox));
        // The listener may be null, and then the result is dropped.
        new EventRequest(PATH_PUSH_TOKEN, params, listener).doSendWaitConversion();
    }

    public static void sendIsEnablePush(boolean isEnabled, boolean isPushSandbox,
                                        @Nullable EventApiListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("enabled", String.valueOf(isEnabled));
        params.put("sandbox", String.valueOf(isPushSandbox));
        new EventRequest(PATH_PUSH_ENABLE, params, listener).doSendWaitConversion();
    }

    /**
     * Reports that the app was launched from a remote notification.
     */
    public static void sendLaunchFromNotification(@NonNull String messageId, @NonNull String message,
                                                  @NonNull JSONObject json) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("message_id", messageId);
        params.put("message", message);
        params.put("json", json.toString());
        // No listener is given, so an error shows up only in the warning log.
        new EventRequest(PATH_PUSH_LAUNCH, params, null).doSendSystemWaitConversion();
    }

    /**
     * @return the SDK's preferences, or null before initialize
     */
    @Nullable
    static SharedPreferences getPreferences() {
        // The volatile field is read once into a local, so the null check and the use see the same
        // value.
        Context context = sContext;
        return context == null ? null : context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A request to one path of the API server; its listener hears whether it succeeded.
     */
    private static class EventRequest extends AbstractApiRequest {

        @NonNull private final String mPath;
        @NonNull private final Map<String, String> mParams;
        @Nullable private final EventApiListener mListener;

        EventRequest(@NonNull String path, @NonNull Map<String, String> params,
                     @Nullable EventApiListener listener) {
            mPath = path;
            mParams = params;
            mListener = listener;
        }

        @NonNull
        @Override
        public ApiRequestUrl getUrl() {
            // The URL is built on each call from the current sApiUrl. A request that has already
            // been snapshotted by RetryData keeps the URL it had then.
            return new ApiRequestUrl(sApiUrl + mPath);
        }

        @NonNull
        @Override
        public ApiRequestBody getBody() {
            return new ApiRequestBody(mParams);
        }

        @Override
        public void onRequestSuccess(String resBody) {
            notifyResult(true);
        }

        @Override
        public void onRequestError(String resBody) {
            OmoteLog.w("API error: %s", resBody);
            notifyResult(false);
        }

        @Override
        public void onRequestFatal(Exception e) {
            // The base handling runs first; then the failure is reported as false, the same as for
            // an error response.
            super.onRequestFatal(e);
            notifyResult(false);
        }

        private void notifyResult(boolean isSuccess) {
            if (mListener != null) {
                mListener.onRequestResult(isSuccess);
            }
        }
    }
}
