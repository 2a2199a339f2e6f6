/*
 * Runs the push feature end to end under Robolectric, as a host app would. setUp gets the app and
 * a fresh API server from HostApp and initializes Push with a recording callback. Each test then
 * starts one path (token registration, country and enable updates, local alarms, incoming GCM
 * messages, the notification dialog, or a launch from a notification) and checks the outcome in
 * three places: callback.events, the server's Device record for this install, and Robolectric's
 * shadow AlarmManager, NotificationManager and started-activity queue. Results that arrive
 * asynchronously are waited for with HostApp.await, and main-looper work is drained with idle().
 * HostApp.inBackground decides whether the code under test sees the app in the foreground, where
 * only the callback fires, or in the background, where a notification and a dialog also appear.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import javax.imageio.ImageIO;

import jp.zenvanex.omotenashi.HostApp;
import jp.zenvanex.omotenashi.InvalidSettingException;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.apistub.ApiServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push jobs, run as a host app runs them, against the API and GCM stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /** The sender that the host app's manifest names as "ID123456789012". */
    private static final String SENDER = "123456789012";

    private Application app;
    /**
     * Created fresh for each test by HostApp.start() and stopped in tearDown; its Device records
     * are where the tests check sent tokens, countries and flags.
     */
    private ApiServerStub server;
    /**
     * Re-created for each test and passed to Push.initialize, so events holds only the current
     * test's calls.
     */
    private RecordingCallback callback;
    /**
     * Shadow of the system AlarmManager, used to read and fire the alarms that
     * scheduleLocalNotification sets.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = HostApp.app();
        server = HostApp.start();
        callback = new RecordingCallback();
        Push.initialize(app, callback);
        // Every test starts in the foreground; the background tests switch with inBackground(true)
        // themselves.
        HostApp.inBackground(false);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Frees the port that setUp's server took.
        server.stop();
    }

    private ApiServerStub.Device device() {
        // Looks up the server's record under the AppViewerID that HostApp holds for this install;
        // its fields stay null until a request sets them.
        return server.device(HostApp.appViewerId());
    }

    private void idle() {
        // Runs the tasks queued on the main looper, so posted callbacks and broadcasts have
        // happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fireNextAlarm() throws Exception {
        // getNextScheduledAlarm removes the earliest alarm from the shadow's list and returns it,
        // and sending its PendingIntent is what the system does when the alarm goes off; with no
        // alarm scheduled this throws NullPointerException.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
    }

    private void receivePush(String from, String message, String v2) {
        // Builds the intent that GCM delivers for one message; any of from, message and v2 may be
        // null so that refused messages can be tested.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", from);
        intent.putExtra("message", message);
        intent.putExtra("v2", v2);
        // create() and startCommand run the service's lifecycle on the test thread; idle() then
        // drains whatever it posted to the main looper.
        Robolectric.buildService(PushRemoteListerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private static String message(String id, String notificationId, String text) {
        // The text is inserted without escaping, so it must not hold quotes or backslashes;
        // message("m1", "7", "Hi") gives {"id":"m1","notification_id":"7","message":"Hi",...}, and
        // the tests look the resulting notification up as ID 7.
        return "{\"id\":\"" + id + "\",\"notification_id\":\"" + notificationId + "\",\"message\":\"" + text
                + "\",\"created_at\":\"2026-12-17T09:00:00+0900\"}";
    }

    /** Taps the notification: Android starts AppLauncherActivity, which starts the launch activity. */
    private void openNotification(int notificationId) {
        // Takes the intent saved in the notification's PendingIntent, which is what a tap would
        // send.
        Intent launch = shadowOf(shadowOf(notifications).getNotification(notificationId).contentIntent).getSavedIntent();
        // Clears the activities started earlier, such as the dialog, so the next one checked is
        // the one that AppLauncherActivity starts.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(AppLauncherActivity.class, launch).setup();
        assertEquals("jp.zenvanex.omotenashi.example.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Back in the foreground before processIntent, as when the launched app comes up; the
        // tests expect processIntent to report the launch and remove the notification.
        HostApp.inBackground(false);
        Push.processIntent(app);
        // Also runs main-looper tasks posted with a delay of up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void startKeepsTheIdsAndHoldsTheCallback() {
        String appViewerId = HostApp.appViewerId();
        // The AppViewerID that HostApp holds must match the one the server assigned to this
        // install's ID.
        assertEquals(appViewerId, server.appViewerIdOf(HostApp.installId()));
        assertSame(callback, PushInternal.getInstance().getCallback());

        // Reset first, so the assert proves that this broadcast set the flag.
        PushInternal.isOrientationChanged = false;
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertTrue(PushInternal.isOrientationChanged);
    }

    @Test
    public void registrationFetchesStoresAndSendsTheToken() throws Exception {
        // The country "US" given here must reach the server together with the token.
        Intent intent = PushRemoteRegistrationIntentService.createIntent(app, "US");
        Robolectric.buildIntentService(PushRemoteRegistrationIntentService.class, intent).create().startCommand(0, 1);
        // The token reaches the server asynchronously, so the test waits on the server record.
        HostApp.await(() -> device().token != null);

        // InstanceID returns the token it already issued for this sender and scope, so this is the
        // token that the SDK must have stored and sent.
        String token = InstanceID.getInstance(app).getToken(SENDER, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, Push.getRegistrationId(app));
        assertEquals(token, device().token);
        assertEquals("US", device().country);
    }

    @Test
    public void updateCountryReportsTheResult() {
        // onRegistered alone is expected to send the token with the country "JP" before any
        // update.
        Push.onRegistered(app, "token-1");
        HostApp.await(() -> "JP".equals(device().country));

        Push.updateCountry(app, "KR");
        HostApp.await(() -> callback.events.contains("onNotificationCountryChanged RESULT_SUCCESS"));
        assertEquals("KR", device().country);

        // The server refuses an empty country.
        Push.updateCountry(app, "");
        // The server's 400 reply is expected to surface as RESULT_FAILURE.
        HostApp.await(() -> callback.events.contains("onNotificationCountryChanged RESULT_FAILURE"));
    }

    @Test
    public void updateCountryWithoutATokenSendsNothing() throws Exception {
        // No token has been registered in this test, so neither the server nor the callback should
        // hear of this update.
        Push.updateCountry(app, "KR");
        // A fixed wait, since there is no event to await: 500 ms gives a request that was sent by
        // mistake time to arrive.
        Thread.sleep(500);
        idle();
        assertTrue(callback.events.isEmpty());
        // The record exists from the install's conversion, but its country was never set.
        assertNull(device().country);
    }

    @Test
    public void notificationsOnOffAreSentAndReported() {
        Push.setNotificationsEnabled(app, false);
        // The local setting changes at once, before the server has answered.
        assertFalse(Push.isRemoteNotificationEnabled(app));
        HostApp.await(() -> callback.events.contains("onNotificationEnableChanged RESULT_SUCCESS"));
        assertEquals(Boolean.FALSE, device().pushEnabled);

        Push.sendIsEnablePush(app, true);
        HostApp.await(() -> Boolean.TRUE.equals(device().pushEnabled));
        // Two events show that the second call was reported as well.
        HostApp.await(() -> callback.events.size() == 2);

        // With the server stopped, the next request cannot connect.
        server.stop();
        Push.setNotificationsEnabled(app, true);
        HostApp.await(() -> callback.events.contains("onNotificationEnableChanged RESULT_FAILURE"));
        // The local setting still turns on even though the server call failed.
        assertTrue(Push.isRemoteNotificationEnabled(app));
    }

    @Test
    public void sandboxFlagIsSentWithTheRequests() {
        // The flag is expected to travel with the later token request from sendUidAndToken.
        Push.setIsPushSandbox(app, true);
        Push.sendUidAndToken(app, "token-2", "FR");
        HostApp.await(() -> "token-2".equals(device().token));
        assertTrue(device().sandbox);
        assertEquals("FR", device().country);
    }

    @Test
    public void dialogSettingHasTheManifestDefaultAndTheUserOverride() {
        // Comes from the manifest's OMOTENASHI_PUSH_NOTIFICATION_DIALOG meta-data.
        assertTrue(Push.isEnableNotificationDialog(app));
        // HostApp.metaData() is edited in place, so removing the key turns the default off.
        HostApp.metaData().remove("OMOTENASHI_PUSH_NOTIFICATION_DIALOG");
        assertFalse(Push.isEnableNotificationDialog(app));

        // A value set by the user wins over the missing manifest entry.
        Push.setEnableNotificationDialog(app, true);
        assertTrue(Push.isEnableNotificationDialog(app));
    }

    @Test
    public void sameLabelReplacesTheScheduledNotification() {
        // Read before scheduling; the 1000 ms tolerance below covers the time taken in between.
        long now = Calendar.getInstance().getTimeInMillis();
        // Arguments are message, delay in ms, label, priority and notification ID; PRIORITY_NORMAL
        // gives an alarm without allowWhileIdle.
        Push.scheduleLocalNotification(app, "first", 60_000, "daily", LocalNotificationPriority.PRIORITY_NORMAL, 1);
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertFalse(first.allowWhileIdle);
        assertEquals(now + 60_000, first.triggerAtTime, 1000);

        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR, 1);
        // Same label "daily", now with a Calendar time and PRIORITY_HIGH, which should give an
        // alarm that may fire while the device is idle.
        Push.scheduleLocalNotification(app, "second", when, "daily", LocalNotificationPriority.PRIORITY_HIGH, 1);
        // A single alarm shows that the second call replaced the first under the same label rather
        // than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm second = alarms.peekNextScheduledAlarm();
        assertTrue(second.allowWhileIdle);
        assertEquals(when.getTimeInMillis(), second.triggerAtTime);
        // The alarm's intent carries the model as a string under LOCAL_DATA_KEY; finding "second"
        // in it shows the alarm holds the new message.
        assertTrue(shadowOf(second.operation).getSavedIntent().getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY).contains("second"));
    }

    @Test
    public void cancelOneOrAllLocalNotifications() {
        for (String label : Arrays.asList("a", "b", "c")) {
            // Each label doubles as its own message, giving three separate alarms.
            Push.scheduleLocalNotification(app, label, 60_000, label, LocalNotificationPriority.PRIORITY_NORMAL, 1);
        }
        // Cancelling returns true only while the label is scheduled, so the second call returns
        // false.
        assertTrue(Push.cancelLocalNotification(app, "a"));
        assertFalse(Push.cancelLocalNotification(app, "a"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        Push.cancelAllLocalNotification(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmInTheBackgroundPostsTheNotificationAndTheDialog() throws Exception {
        HostApp.inBackground(true);
        // A delay of 0 makes the alarm due at once; in the background it should post notification
        // 42 and start the dialog, besides calling back.
        Push.scheduleLocalNotification(app, "50% off today", 0, "sale", LocalNotificationPriority.PRIORITY_NORMAL, 42);
        fireNextAlarm();

        assertEquals(Collections.singletonList("onLocalNotificationReceivedInBackground sale 50% off today"), callback.events);
        Notification notification = shadowOf(notifications).getNotification(42);
        // The notification's title is the app's label and its big text is the message.
        assertEquals("Omotenashi Example", shadowOf(notification).getContentTitle());
        assertEquals("50% off today", shadowOf(notification).getBigText());
        assertEquals(PushNotificationDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmInTheForegroundOnlyCallsBack() throws Exception {
        Push.scheduleLocalNotification(app, "hello", 0, "greeting", LocalNotificationPriority.PRIORITY_NORMAL, 43);
        fireNextAlarm();

        // In the foreground the callback is the only effect: no notification is posted and no
        // activity is started.
        assertEquals(Collections.singletonList("onLocalNotificationReceivedInForeground greeting hello"), callback.events);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void remotePushInTheBackgroundPostsABigPicture() throws Exception {
        // An 8×8 PNG served on a free loopback port lets the SDK actually download
        // large_image_url.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            HostApp.inBackground(true);
            receivePush(SENDER, message("m1", "7", "Hello 100%"),
                    "{\"priority\":\"high\",\"large_image_url\":\"http://localhost:" + images.getAddress().getPort() + "/sale.png\"}");
            // The image is fetched asynchronously, so the test waits for the notification to
            // appear.
            HostApp.await(() -> shadowOf(notifications).getNotification(7) != null);
        } finally {
            // Stopped in finally so a failed wait does not leave the port open.
            images.stop(0);
        }
        assertEquals(Collections.singletonList("onRemoteNotificationReceivedInBackground m1 Hello 100%"), callback.events);
        assertNotNull(shadowOf(shadowOf(notifications).getNotification(7)).getBigPicture());
        assertEquals(PushNotificationDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remotePushIsCheckedAndInTheForegroundOnlyCallsBack() {
        // A sender other than SENDER is ignored.
        receivePush("999", message("m1", "7", "from another sender"), null);
        // A push without a "message" extra is ignored even from the right sender.
        receivePush(SENDER, null, "{\"priority\":\"high\"}");
        assertTrue(callback.events.isEmpty());

        receivePush(SENDER, message("m2", "8", "Hi"), null);
        assertEquals(Collections.singletonList("onRemoteNotificationReceivedInForeground m2 Hi"), callback.events);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        HostApp.inBackground(true);
        // "sale" is not a number, so the callback still fires but no notification is posted.
        receivePush(SENDER, message("m3", "sale", "Bad ID"), null);
        // Index 1 because event 0 is the foreground call for m2.
        assertEquals("onRemoteNotificationReceivedInBackground m3 Bad ID", callback.events.get(1));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void dialogShowsTheNotificationAndOpensTheApp() throws Exception {
        HostApp.inBackground(true);
        Push.scheduleLocalNotification(app, "50% off today", 0, "sale", LocalNotificationPriority.PRIORITY_NORMAL, 42);
        fireNextAlarm();
        // The intent that the alarm started for the dialog is reused below to open the dialog
        // twice.
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();

        ActivityController<PushNotificationDialogActivity> opened =
                Robolectric.buildActivity(PushNotificationDialogActivity.class, dialogIntent).setup();
        // Expected true while the dialog activity is resumed and false after pause.
        assertTrue(PushNotificationDialogActivity.isThisActivityActive());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Omotenashi Example", shadowOf(dialog).getTitle());
        assertEquals("50% off today", shadowOf(dialog).getMessage());
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(dialog).getIconId());
        // Positive button: the dialog should start AppLauncherActivity with the label "sale" in
        // the "id" extra and finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("sale", launch.getStringExtra("id"));
        assertTrue(opened.get().isFinishing());
        opened.pause();
        assertFalse(PushNotificationDialogActivity.isThisActivityActive());

        ActivityController<PushNotificationDialogActivity> closed =
                Robolectric.buildActivity(PushNotificationDialogActivity.class, dialogIntent).setup();
        // Negative button: the dialog finishes without starting anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(closed.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        closed.pause();
    }

    @Test
    public void launchFromALocalNotificationReachesTheApp() throws Exception {
        HostApp.inBackground(true);
        Push.scheduleLocalNotification(app, "50% off today", 0, "sale", LocalNotificationPriority.PRIORITY_NORMAL, 42);
        fireNextAlarm();

        openNotification(42);
        assertTrue(callback.events.contains("onLaunchFromLocalNotification sale 50% off today"));
        // Opening the app from the notification is expected to remove that notification.
        assertNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void launchFromARemoteNotificationIsReported() {
        HostApp.inBackground(true);
        // v2 carries "category":"promo", which is expected to become Notification.CATEGORY_PROMO.
        receivePush(SENDER, message("m1", "7", "Hello"), "{\"category\":\"promo\"}");
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals(Notification.CATEGORY_PROMO, notification.category);
        assertEquals("Hello", shadowOf(notification).getBigText());

        openNotification(7);
        assertTrue(callback.events.contains("onLaunchFromRemotePushNotification m1 Hello"));
        assertNull(shadowOf(notifications).getNotification(7));
        // The launch is also reported to the server under the message ID, which happens
        // asynchronously.
        HostApp.await(() -> device().launches.contains("m1"));
    }

    @Test
    public void missingOrWrongSettingsAreRefused() {
        Bundle metaData = HostApp.metaData();
        // Each of these keys, removed on its own, must make ConfigModel throw with a message that
        // starts with the key's name.
        for (String key : Arrays.asList("OMOTENASHI_PUSH_LAUNCH_ACTIVITY", "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON",
                "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON", "OMOTENASHI_PUSH_SENDER_ID")) {
            // A copy is kept before the removal and put back afterwards, so each key is checked
            // with all the others present.
            Bundle saved = new Bundle(metaData);
            metaData.remove(key);
            InvalidSettingException e = assertThrows(InvalidSettingException.class, () -> new ConfigModel(app));
            assertTrue(e.getMessage().startsWith(key));
            metaData.putAll(saved);
        }
        // The bare SENDER, without the form the manifest uses, must be refused as well.
        metaData.putString("OMOTENASHI_PUSH_SENDER_ID", SENDER);
        assertThrows(InvalidSettingException.class, () -> new ConfigModel(app));

        metaData.remove("OMOTENASHI_API_URL");
        // Without OMOTENASHI_API_URL, Omotenashi.initialize itself refuses.
        assertThrows(InvalidSettingException.class, () -> Omotenashi.initialize(app));
    }
}
