/*
 * Receives GCM downstream messages and drops any whose sender does not equal the configured sender
 * id. It rebuilds the "message" and optional "v2" string extras into one JSON object for
 * PushRemoteDataModel. If an app callback is registered, it gets a foreground or background call
 * on the main thread. Only when the app is in the background does the service also post a system
 * notification whose tap relaunches AppLauncherActivity, and optionally open a dialog activity
 * carrying the same launch extras.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmListenerService;

import java.text.ParseException;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 受信リスナークラス。
 */
public class PushRemoteListerService extends GcmListenerService {

    /**
     * 受信した Push 通知をアプリがフォアグランドとバックグランドの場合に応じて振り分け受信通知を行います。
     * @param from 送信元の InstanceID 認証用識別子
     * @param data 送信された通知データ Bundle
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // A null configured sender id rejects every incoming message, not only foreign ones.
        final ConfigModel configModel = new ConfigModel(getApplicationContext());
        final String sender = configModel.getSenderId();
        if (sender == null || !sender.equals(from)) {
            return;
        }
        OmoteLog.v("Remote Notification Received: %s", data.toString());

        try {
            // Each block arrives as JSON text inside a string extra and is parsed separately. A
            // message without the "message" extra is dropped silently.
            String messageJson = data.getString("message");
            String v2Json = data.getString("v2");
            if (messageJson == null) {
                return;
            }
            JSONObject jsonObject = new JSONObject();

            JSONObject messageObject = new JSONObject(messageJson);
            jsonObject.put("message", messageObject);

            // v2 is optional; when it is absent the model leaves priority, category and image URL
            // null.
            JSONObject v2Object;
            if (v2Json != null) {
                v2Object = new JSONObject(v2Json);
                jsonObject.put("v2", v2Object);
            }

            final PushRemoteDataModel dataModel = new PushRemoteDataModel(jsonObject);
            // Foreground state is sampled once and captured, so the posted callback and the
            // notification branch below act on the same answer.
            final boolean isActive = AppForegroundDetector.isAppForeground(getApplicationContext());

            final PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // Posting to the main looper moves the app callback off the listener's worker
                // thread. The callback therefore runs later, possibly after the notification below
                // has been posted.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive) {
                            callback.onRemoteNotificationReceivedInForeground(dataModel);
                        } else {
                            callback.onRemoteNotificationReceivedInBackground(dataModel);
                        }
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            if (!isActive) {
                Context context = getApplicationContext();
                PushRemoteNotifier notifier = new PushRemoteNotifier(context, dataModel);
                Intent launchIntent = new Intent();
                // Targets AppLauncherActivity by class name within this package and tags the
                // intent with an action it can recognise. The flags reuse an existing instance at
                // the top of the stack, and NEW_TASK allows the start from a non-activity context.
                launchIntent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                launchIntent.setAction(NotificationAction.LAUNCH_FROM_REMOTE_NOTIFICATION);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
                );
                launchIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(dataModel));
                notifier.setContentIntent(launchIntent);
                // The id string is parsed to an int, so "42" becomes notification 42 and a later
                // push with the same id replaces it. A non-numeric or empty id throws
                // NumberFormatException, which is caught below.
                notifier.show(Integer.valueOf(dataModel.getNotificationId()), configModel);
                if (PushInternal.getInstance().isEnableNotificationDialog(getApplicationContext())) {
                    showNotificationDialog(context, dataModel);
                }

            }
        } catch (JSONException | ParseException | NumberFormatException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    /**
     * Packs the configured title, the message text, the large icon resource id and the same launch
     * extras into one nested bundle under "dialog_bundle". NEW_TASK is set because the context
     * passed in is the application context.
     */
    private void showNotificationDialog(@NonNull Context context,
            @NonNull PushRemoteDataModel dataModel) {
        Bundle launchExtraBundle = AppLaunchIntentFactory.createBundleExtra(dataModel);
        Bundle dialogBundle = new Bundle();
        ConfigModel configModel = new ConfigModel(context);
        String title = configModel.getNotificationTitle();
        int iconId = configModel.getNotificationLargeIcon();
        dialogBundle.putString("dialog_title",
                title);
        dialogBundle.putString("dialog_message",
                dataModel.getMessage());
        dialogBundle.putInt("dialog_icon_id",
                iconId);
        dialogBundle.putBundle("dialog_launch_extra_bundle",
                launchExtraBundle);

        Intent i = new Intent(context, PushNotificationDialogActivity.class);
        i.putExtra("dialog_bundle", dialogBundle);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }

}
