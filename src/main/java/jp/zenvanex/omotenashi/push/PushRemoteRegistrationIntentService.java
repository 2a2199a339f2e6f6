/*
 * Requests a GCM registration token for the configured sender id on the IntentService worker
 * thread. It then passes the token, with the country from the starting intent, to
 * PushInternal.onRegistered. Callers should start it with the intent from createIntent so the
 * country extra is present. An IOException from the token request is logged and nothing is
 * registered.
 */
package jp.zenvanex.omotenashi.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.zenvanex.omotenashi.OmoteLog;

public class PushRemoteRegistrationIntentService extends IntentService {
    private static final String INTENT_EXTRA_KEY_COUNTRY = "country";

    /**
     * Builds the start intent with the country extra that onHandleIntent reads back; an intent
     * built any other way yields a null country.
     */
    @NonNull
    public static Intent createIntent(
        @NonNull Context context,
        @NonNull String country
    ) {
        Intent intent = new Intent(context, PushRemoteRegistrationIntentService.class);
        intent.putExtra(INTENT_EXTRA_KEY_COUNTRY, country);
        return intent;
    }

    public PushRemoteRegistrationIntentService() {
        // IntentService takes a name for its worker thread; the class name is used here.
        super(PushRemoteRegistrationIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(PushRemoteRegistrationIntentService.class.getName(), "Start IntentService.");
        final String country = intent.getStringExtra(INTENT_EXTRA_KEY_COUNTRY);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            ConfigModel configModel = new ConfigModel(getApplicationContext());
            String senderId = configModel.getSenderId();

            // getToken blocks on the network, which is why the call runs in onHandleIntent rather
            // than on the main thread. No extra options bundle is passed.
            String token = instanceID.getToken(senderId,GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            PushInternal.getInstance().onRegistered(getApplicationContext(), token, country);

            // Logs only the token's length, never its value.
            Log.i(PushRemoteRegistrationIntentService.class.getName(), String.format("Registration Token (%d bytes)", token.length()));
        } catch (IOException e) {
            Log.e(PushRemoteRegistrationIntentService.class.getName(), "Registration failed.");
            OmoteLog.printStackTrace(e);
        }
    }
}
