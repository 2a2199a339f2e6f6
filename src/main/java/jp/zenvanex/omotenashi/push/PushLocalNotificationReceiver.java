/*
 * Handles the broadcast fired by a local notification's alarm: it clears the alarm's bookkeeping,
 * parses the record, and tells the callback whether the app was in the foreground. Only in the
 * background does it post a system notification whose tap opens AppLauncherActivity with the same
 * action and launch extras, and optionally start a confirmation dialog activity. processIntent
 * later reads those extras.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalNotificationReceiver extends WakefulBroadcastReceiver {
    /** 
    *  ローカル通知のアラームを受信したときに呼ばれるメソッド <br>
    * <br>
    * @param context Context : 任意のContext
    * @param intent Intent : 起点のIntent
    */
    @Override
    public void onReceive(Context context, Intent intent) {

        OmoteLog.d("Local Notification Received.");

        // Intents without this extra are ignored entirely.
        String localPushData = intent.getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY);

        if (localPushData != null) {
            // Done first, so the fired label leaves the pending set and its PendingIntent is
            // cancelled even if parsing below fails.
            PushInternal.getInstance().completeLocalNotification(context, intent.getAction());
            OmoteLog.d(localPushData);
            try {
                PushLocalDataModel dataModel = new PushLocalDataModel(new JSONObject(localPushData));

                boolean isActive = AppForegroundDetector.isAppForeground(context);
                PushCallback callback = PushInternal.getInstance().getCallback();

                // Without initialize the callback is skipped, but the background notification
                // below is still shown.
                if( callback != null ) {
                    if (isActive) {
                        callback.onLocalNotificationReceivedInForeground(dataModel);
                    } else {
                        callback.onLocalNotificationReceivedInBackground(dataModel);
                    }
                } else {
                    OmoteLog.v("PushInternal is not initialized.");
                }

                if (!isActive) {
                    PushLocalNotifier notifier = new PushLocalNotifier(context, dataModel);
                    Intent launchIntent = new Intent();
                    launchIntent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                    // Carrying the alarm's action lets doProcessIntent tell a local launch from a
                    // remote one.
                    launchIntent.setAction(intent.getAction());
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle launchExtraBundle = AppLaunchIntentFactory.createBundleExtra(intent.getAction(), dataModel);
                    launchIntent.putExtras(launchExtraBundle);

                    notifier.setContentIntent(launchIntent);
                    // The ID comes from the record's string field, so scheduling the same ID twice
                    // replaces the earlier status bar entry.
                    notifier.show(Integer.valueOf(dataModel.getNotificationId()), new ConfigModel(context));

                    if(PushInternal.getInstance().isEnableNotificationDialog(context)) {
                        showNotificationDialog(context, dataModel, intent.getAction());
                    }
                }
            } catch (JSONException e) {
                OmoteLog.printStackTrace(e);
            }
        }
    }

    /**
     * Packs the title, message, icon and the same launch extras into one bundle under fixed keys.
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
     */
    private void showNotificationDialog(@NonNull final Context context, @NonNull final PushLocalDataModel dataModel, @NonNull final String action) {

        Bundle launchExtraBundle = AppLaunchIntentFactory.createBundleExtra(action, dataModel);

        Bundle dialogBundle = new Bundle();
        ConfigModel configModel = new ConfigModel(context) ;

        String title = configModel.getNotificationTitle();
        int iconId = configModel.getNotificationLargeIcon();

        dialogBundle.putString("dialog_title", title);
        dialogBundle.putString("dialog_message", dataModel.getMessage());
        dialogBundle.putInt("dialog_icon_id", iconId);
        dialogBundle.putBundle("dialog_launch_extra_bundle", launchExtraBundle);

        Intent intent = new Intent(context, PushNotificationDialogActivity.class);
        intent.putExtra("dialog_bundle", dialogBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

    }
}
