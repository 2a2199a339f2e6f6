/*
 * On each creation the activity starts the core SDK before the push SDK and passes Push a callback
 * that prints every event to standard output. It then hands the launch state to Push, starts the
 * registration intent service for one country, and schedules a local notification 60 * 60 * 1000 =
 * 3,600,000 ms ahead. Omotenashi.initialize has to come first because it stores the API URL and
 * the install ID that every request header and URL is built from.
 */
package jp.zenvanex.omotenashi.example;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteRegistrationIntentService;

/**
 * The example host app's launch activity: it starts the SDK, prints each callback, registers for
 * remote push and schedules a local notification for an hour later.
 */
public class MainActivity extends Activity {

    /**
     * The country passed into the registration service's intent.
     */
    static final String COUNTRY = "JP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This throws InvalidSettingException if the manifest has no OMOTENASHI_API_URL. Otherwise
        // it starts the conversion request whenever no AppViewerID is stored yet.
        Omotenashi.initialize(this);
        // Each override below only formats its model and prints it. The two settings callbacks
        // print the Result by its enum name.
        Push.initialize(getApplicationContext(), new PushCallback() {
            @Override
            public void onLaunchFromLocalNotification(PushLocalDataModel model) {
                // String concatenation turns a null id or message into the text "null" rather than
                // throwing.
                print("onLaunchFromLocalNotification", model.getId() + ": " + model.getMessage());
            }

            @Override
            public void onLaunchFromRemotePushNotification(PushRemoteDataModel model, JSONObject dataObject) {
                // A null dataObject also prints as "null".
                print("onLaunchFromRemotePushNotification", model.getMessageId() + ": " + model.getMessage() + " " + dataObject);
            }

            @Override
            public void onLocalNotificationReceivedInBackground(PushLocalDataModel model) {
                print("onLocalNotificationReceivedInBackground", model.getId() + ": " + model.getMessage());
            }

            @Override
            public void onLocalNotificationReceivedInForeground(PushLocalDataModel model) {
                print("onLocalNotificationReceivedInForeground", model.getId() + ": " + model.getMessage());
            }

            @Override
            public void onNotificationCountryChanged(Result result) {
                print("onNotificationCountryChanged", result.name());
            }

            @Override
            public void onNotificationEnableChanged(Result result) {
                print("onNotificationEnableChanged", result.name());
            }

            @Override
            public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel model) {
                print("onRemoteNotificationReceivedInBackground", model.getMessageId() + ": " + model.getMessage());
            }

            @Override
            public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel model) {
                print("onRemoteNotificationReceivedInForeground", model.getMessageId() + ": " + model.getMessage());
            }
        });
        Push.processIntent(getApplicationContext());
        // The service is an IntentService, so the registration work runs on its worker thread, not
        // on this activity's main thread.
        startService(PushRemoteRegistrationIntentService.createIntent(this, COUNTRY));
        // Scheduled again at each start, so the one label keeps one notification.
        Push.scheduleLocalNotification(this, "Welcome back: 10% off today", 60 * 60 * 1000, "welcome",
                LocalNotificationPriority.PRIORITY_NORMAL, 1);
    }

    /**
     * Output goes to System.out with an "[app]" prefix rather than to the SDK log, so in a test
     * run these lines appear next to the run's own "-- " step lines.
     */
    private static void print(String callback, String data) {
        System.out.println("[app] " + callback + ": " + data);
    }
}
