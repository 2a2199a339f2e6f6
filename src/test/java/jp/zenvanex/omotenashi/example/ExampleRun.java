/*
 * One test drives the example app from start to finish. It starts MainActivity and runs the
 * registration intent service it started. It then fires the scheduled alarm while the process
 * reports background importance, and feeds a GCM receive intent to the listener service. Each
 * resulting notification is opened as a user would. Between steps, letTimePass alternates idling
 * the main looper with short real sleeps, so main-thread work and requests to the stub have time
 * to finish.
 */
package jp.zenvanex.omotenashi.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import jp.zenvanex.omotenashi.HostApp;
import jp.zenvanex.omotenashi.apistub.ApiServerStub;
import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.PushRemoteListerService;
import jp.zenvanex.omotenashi.push.PushRemoteRegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app against the API stand-in, doing only what Android, GCM and the user
 * would do. The README's example command starts it; `mvn test` does not.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** The sender ID that the example's manifest gives as "ID123456789012". */
    private static final String SENDER = "123456789012";

    /**
     * This is the same Robolectric application that HostApp and the SDK use.
     */
    private final Application app = HostApp.app();

    @Test
    public void run() throws Exception {
        // The port that OMOTENASHI_API_URL in the example's manifest names.
        ApiServerStub api = new ApiServerStub().start(8765);
        try {
            step("The user starts the app; Android runs the registration service that the app starts.");
            // setup runs create, start and resume, which is where MainActivity initializes both
            // SDKs.
            Robolectric.buildActivity(MainActivity.class).setup();
            // The intent MainActivity actually started is taken from the shadow, rather than a new
            // one being built.
            Intent registration = shadowOf(app).getNextStartedService();
            // The service is driven with flags 0 and start id 1, as the system would do for its
            // first start.
            Robolectric.buildIntentService(PushRemoteRegistrationIntentService.class, registration).create().startCommand(0, 1);
            letTimePass();

            step("The user leaves the app; the local notification's alarm fires; the user opens the notification.");
            // The process is reported as cached before the alarm fires, so the notification
            // arrives as a background event.
            HostApp.inBackground(true);
            // This sends the alarm's PendingIntent directly instead of advancing the clock by an
            // hour.
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
            letTimePass();
            openLatestNotification();

            step("The user leaves the app; a remote push arrives through GCM; the user opens the notification.");
            HostApp.inBackground(true);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.putExtra("from", SENDER);
            // The payload is passed as JSON text in string extras, matching how the intent carries
            // GCM data keys.
            push.putExtra("message", "{\"id\":\"msg-1\",\"notification_id\":\"2\",\"message\":\"Spring sale starts now\","
                    + "\"created_at\":\"2026-12-17T10:00:00+0900\"}");
            push.putExtra("v2", "{\"priority\":\"high\",\"category\":\"promo\"}");
            Robolectric.buildService(PushRemoteListerService.class, push).create().startCommand(0, 1);
            letTimePass();
            openLatestNotification();
        } finally {
            api.stop();
        }
    }

    private static void step(String text) {
        System.out.println("-- " + text);
    }

    /** Android taps through: the notification starts AppLauncherActivity, which starts MainActivity. */
    private void openLatestNotification() throws InterruptedException {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recent notification is taken, and its content intent is unwrapped to the Intent
        // it would start.
        Intent launch = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        // Started activities are cleared so the one read below is the one started by
        // AppLauncherActivity.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(AppLauncherActivity.class, launch).setup();
        HostApp.inBackground(false);
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The looper clock is moved forward by 100 ms so posted delayed tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        letTimePass();
    }

    private static void letTimePass() throws InterruptedException {
        // 50 rounds of 20 ms give about one second of real time for threads outside the looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
