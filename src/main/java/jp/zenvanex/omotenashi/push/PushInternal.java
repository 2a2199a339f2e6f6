/*
 * Holds the process-wide push state behind one instance: the registered callback, the labels of
 * pending local alarms, and a flag raised by configuration-change broadcasts. initialize must run
 * first, because it stores the callback that the server listeners and doProcessIntent call, and it
 * registers the receiver that sets the flag. Settings go through a fresh UtilUserPrefs on each
 * call, and every server request reads the sandbox flag from there. Local alarms reach
 * PushLocalNotificationReceiver, which calls completeLocalNotification; processIntent later pops
 * the saved launch intent and routes it to the launch callbacks.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jp.zenvanex.omotenashi.EventApiListener;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;

import org.json.JSONException;
import org.json.JSONObject;

class PushInternal {

    /**
     * Action of the system broadcast sent when the device configuration, such as orientation,
     * changes.
     */
    private final static String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    /**
     * Shared state: the receiver set up in initialize sets it, and processIntent clears it and
     * then checks it after a delay.
     */
    static boolean isOrientationChanged = false;
    @Nullable
    static BroadcastReceiver _broadcastReceiver = null;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class PushHolder {
        private final static PushInternal instance = new PushInternal();
    }

    /**
     * Callbackハンドラです。<br>
     */
    @Nullable
    private PushCallback _callback;

    /**
     * Labels of the alarms currently scheduled, kept so cancelAllLocalNotification can cancel each
     * one without being passed the labels again.
     */
    @NonNull
    private final Set<String> _scheduledLocalNotificationLabels = new HashSet<String>();

    private PushInternal() {
    }

    @NonNull
    public static PushInternal getInstance() {
        return PushHolder.instance;
    }

    @Nullable
    public PushCallback getCallback() {
        return this._callback;
    }

    public void initialize(@NonNull Context context, @NonNull PushCallback callback) {
        // Resets the sandbox flag to false on every initialize, so setIsPushSandbox(true) only
        // takes effect if it is called after initialize.
        this.setIsPushSandbox(context, false);

        // コールバックは強参照で保持する
        this._callback = callback;

        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                     if(intent.getAction().equals(BCAST_CONFIGCHANGED)) {
                    isOrientationChanged = true;
                }
            }

        };

        // BroadcastReceiverを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(BCAST_CONFIGCHANGED);

        context.registerReceiver(_broadcastReceiver, filter);
    }

    public void setEnableNotificationDialog(@NonNull Context context, boolean enabled) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        prefs.setEnableNotificationDialog(enabled);
    }

    public boolean isEnableNotificationDialog(@NonNull Context context) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        return prefs.isEnableNotificationDialog();
    }

    public void setNotificationsEnabled(@NonNull Context context, boolean enabled) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        prefs.setNotificationsEnabled(enabled);
    }

    public boolean isRemoteNotificationEnabled(@NonNull Context context) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        return prefs.isNotificationsEnabled();
    }
    
    @NonNull
    public String getRegistrationId(@NonNull Context context){
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        return prefs.getRegistrationId();
    }

    public void onRegistered(@NonNull Context context, @NonNull String registrationId, @NonNull String country) {
        OmoteLog.d("Your registration token has been registered to GCM: %s", registrationId);

        // The token is stored synchronously before the send is posted, so getRegistrationId
        // returns it as soon as this call returns.
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        prefs.setRegistrationId(registrationId);

        // 送信はメインスレッドで行う
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs later on the main thread and reads the sandbox flag at that time; the null listener
        // means no callback reports the outcome.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isPushSandbox = prefs.isPushSandbox();
                Omotenashi.sendUidAndToken(registrationId, country, isPushSandbox, null);
            }
        });
    }

    public void setIsPushSandbox(@NonNull Context context, boolean isPushSandbox) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        prefs.setIsPushSandbox(isPushSandbox);
    }

    /**
     * Reads the sandbox flag, sends the enable flag, and reports the server's answer through
     * onNotificationEnableChanged on the callback set in initialize.
     */
    public void sendIsEnablePush(@NonNull Context context, final boolean isEnabled) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        boolean isPushSandbox = prefs.isPushSandbox();
        Omotenashi.sendIsEnablePush(isEnabled, isPushSandbox, new EventApiListener() {
            @Override
            public void onRequestResult(boolean isSuccess) {
                PushInternal.this._callback.onNotificationEnableChanged(PushCallback.Result.getResult(isSuccess));
            }
        });
    }

    public void sendUidAndToken(@NonNull Context context, @NonNull String registrationId, @NonNull String country) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        boolean isPushSandbox = prefs.isPushSandbox();
        Omotenashi.sendUidAndToken(registrationId, country, isPushSandbox, null);
    }

    public void updateCountry(@NonNull Context context, @NonNull String country) {
        UtilUserPrefs prefs = new UtilUserPrefs(context);
        String registrationId = prefs.getRegistrationId();
        // With no saved token nothing is sent, only a log line is written, and
        // onNotificationCountryChanged is not called.
        if (registrationId.isEmpty()) {
            OmoteLog.i("登録IDがnullです！");
        }
        else {
            boolean isPushSandbox = prefs.isPushSandbox();
            Omotenashi.sendUidAndToken(registrationId, country, isPushSandbox, new EventApiListener() {
                @Override
                public void onRequestResult(boolean isSuccess) {
                    PushInternal.this._callback.onNotificationCountryChanged(PushCallback.Result.getResult(isSuccess));
                }
            });

        }
    }

    /**
     * Looks up a resource of the given type by name in the app's own package; Android returns 0
     * when no such resource exists.
     */
    public static int getIdentifier(@NonNull Context context, @NonNull String name, @NonNull String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Builds a JSON record, cancels any alarm under the same label, then sets an RTC_WAKEUP alarm
     * at the wall-clock time of when. The record travels as a string extra and the receiver parses
     * it back.
     */
    public void scheduleLocalNotification(@NonNull Context context, @NonNull String messageText, @NonNull Calendar when, @NonNull String labelId,
                                          @NonNull LocalNotificationPriority priority, int notificationId) {
        JSONObject record = new JSONObject();
        try {
            record.put(PushLocalDataModel.LOCAL_DATA_KEY_LABEL, labelId);
            record.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_AT, UtilDataModelHelper.getFormattedDate(when));
            record.put(PushLocalDataModel.LOCAL_DATA_KEY_SCHEDULED_ID, UUID.randomUUID().toString());
            record.put(PushLocalDataModel.LOCAL_DATA_KEY_MESSAGE, messageText);
            record.put(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID, notificationId);

            OmoteLog.i("Local Notification Scheduled: %s", record.toString(4));
            // Cancelling first makes a second schedule under the same label replace the first.
            this.cancelLocalNotification(context, labelId);
        } catch (JSONException e) {
            OmoteLog.e("Invalid Parameter");
        }
        // The action, derived from the label, is what tells the pending intents apart, because
        // every label uses request code 1. completeLocalNotification and cancelLocalNotification
        // rebuild the same intent to find it.
        String actionName = NotificationAction.getLocalNotificationActionWithLabel(labelId);

        Intent msgIntent = new Intent(context, PushLocalNotificationReceiver.class);

        String localPushData = record.toString();

        msgIntent.setAction(actionName);
        msgIntent.putExtra(PushLocalDataModel.LOCAL_DATA_KEY, localPushData);

        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, so the record extra
        // delivered is the new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // HIGH on API 23 or later uses setAndAllowWhileIdle so the alarm can fire during Doze.
        // HIGH on older versions, and NORMAL on any version, use set.
        if (priority.equals(LocalNotificationPriority.PRIORITY_HIGH) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android M以上のみサポート：Dozeモード設定↓
            OmoteLog.i("Local Notification HIGH");
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), sender);
        } else {
            OmoteLog.i("Local Notification NORMAL");
            alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), sender);
        }

        // 削除しやすいようにラベルを保存しておく
        this._scheduledLocalNotificationLabels.add(labelId);
    }

    /**
     * Called by the receiver when an alarm fires. FLAG_NO_CREATE returns the existing
     * PendingIntent or null without creating one, and cancelling it makes a later
     * cancelLocalNotification for this label return false.
     */
    public void completeLocalNotification(@NonNull Context context, @NonNull String action) {

        Intent msgIntent = new Intent(context, PushLocalNotificationReceiver.class);
        msgIntent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        String label = NotificationAction.getLocalNotificationLabelFromAction(action);
        this._scheduledLocalNotificationLabels.remove(label);
    }

    /**
     * Returns true only when a matching PendingIntent still exists. The label is removed from the
     * set in either case.
     */
    public boolean cancelLocalNotification(@NonNull Context context, @NonNull String labelId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String actionName = NotificationAction.getLocalNotificationActionWithLabel(labelId);

        Intent msgIntent = new Intent(context, PushLocalNotificationReceiver.class);
        msgIntent.setAction(actionName);
        this._scheduledLocalNotificationLabels.remove(labelId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, msgIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            return true;
        }

        return false;
    }

    public void cancelAllLocalNotification(@NonNull Context context) {
        synchronized (this._scheduledLocalNotificationLabels) {
            // Copied to an array first, because cancelLocalNotification removes each label from
            // the set and that would break iteration over the set itself.
            String[] labelIds = this._scheduledLocalNotificationLabels.toArray(new String[this._scheduledLocalNotificationLabels.size()]);

            for (String labelId : labelIds) {
                this.cancelLocalNotification(context, labelId);
            }
        }
    }

    /**
     * Waits 100 ms on the calling thread's Looper, which new Handler() requires. If a
     * configuration-change broadcast sets the flag within that window, doProcessIntent is skipped,
     * so popIntent is not called on this pass.
     */
    public void processIntent(@NonNull final Context context) {

        isOrientationChanged = false;
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isOrientationChanged) {
                    doProcessIntent(context);
                }
            }
        }, 100);
    }

    private void doProcessIntent(@NonNull final Context context) {
        // The callback is used below, so processing before initialize fails with an exception.
        if(this._callback == null){
            throw new IllegalStateException("PushInternal is not initialized.");
        }

        // Popping means each saved launch intent is handled at most once; a normal launch with
        // nothing saved just returns.
        Intent launchIntent = AppLauncherActivity.IntentHolder.getInstance().popIntent();
        if (launchIntent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        String action = launchIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ACTION);

        // The type is derived from the action string in the launch extras, which
        // PushLocalNotificationReceiver sets from the alarm's action for local notifications.
        NotificationType.Type notificationType = NotificationType.getNotificationTypeFromAction(action);
        if (notificationType == NotificationType.Type.Remote) {
            OmoteLog.v("Application is launched by remote notification: %s", launchIntent.toString());
            try {
                if (launchIntent.hasExtra(AppLaunchIntentFactory.EXTRA_KEY_EXTRA)) {
                    // リモート通知を起因としてアプリケーションが起動された場合
                    JSONObject extra = new JSONObject(launchIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_EXTRA));
                    PushRemoteDataModel model = new PushRemoteDataModel(extra);
                    this._callback.onLaunchFromRemotePushNotification(model, extra);
                    // Removes the shown notification by its ID, then reports the launch to the
                    // server with the message ID, text and data.
                    removeNotification(context, Integer.valueOf(model.getNotificationId()));
                    Omotenashi.sendLaunchFromNotification(model.getMessageId(), model.getMessage(), model.getJsonData());
                }
            } catch (JSONException | ParseException e) {
                OmoteLog.printStackTrace(e);
            }
        } else if (notificationType == NotificationType.Type.Local) {
            OmoteLog.v("Application is launched by local notification: %s", launchIntent.toString());
            try {
                JSONObject envelop = new JSONObject(launchIntent.getStringExtra(AppLaunchIntentFactory.EXTRA_KEY_ENVELOP));
                PushLocalDataModel model = new PushLocalDataModel(envelop);
                this._callback.onLaunchFromLocalNotification(model);
                // The ID was stored as an int and read back by optString as its decimal string;
                // for example, 7 becomes "7" and parses back to 7 here.
                removeNotification(context, Integer.valueOf(model.getNotificationId()));
            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }
        } else {
            OmoteLog.e("PushInternal Invalid NotificationType");
        }
    }

    private void removeNotification(@NonNull Context appContext, int notificationId) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
