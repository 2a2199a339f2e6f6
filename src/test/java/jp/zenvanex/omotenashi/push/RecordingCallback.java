/*
 * Implements PushCallback by adding one string per call to events: the method name, then the
 * model's ID and message, or the Result for country and enable changes. The tests compare these
 * strings exactly, so their format has to stay as it is. A CopyOnWriteArrayList lets calls made on
 * other threads add entries while the test thread reads the list through HostApp.await.
 */
package jp.zenvanex.omotenashi.push;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Test helper: the host app's callback, recording each call as "name detail". */
class RecordingCallback implements PushCallback {

    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onLaunchFromLocalNotification(PushLocalDataModel model) {
        // For a local model, getId() is the label given to scheduleLocalNotification, not the
        // notification ID.
        events.add("onLaunchFromLocalNotification " + model.getId() + " " + model.getMessage());
    }

    @Override
    public void onLaunchFromRemotePushNotification(PushRemoteDataModel model, JSONObject dataObject) {
        // dataObject is not recorded; only the message ID and text are.
        events.add("onLaunchFromRemotePushNotification " + model.getMessageId() + " " + model.getMessage());
    }

    @Override
    public void onLocalNotificationReceivedInBackground(PushLocalDataModel model) {
        events.add("onLocalNotificationReceivedInBackground " + model.getId() + " " + model.getMessage());
    }

    @Override
    public void onLocalNotificationReceivedInForeground(PushLocalDataModel model) {
        events.add("onLocalNotificationReceivedInForeground " + model.getId() + " " + model.getMessage());
    }

    @Override
    public void onNotificationCountryChanged(Result result) {
        events.add("onNotificationCountryChanged " + result);
    }

    @Override
    public void onNotificationEnableChanged(Result result) {
        events.add("onNotificationEnableChanged " + result);
    }

    @Override
    public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel model) {
        events.add("onRemoteNotificationReceivedInBackground " + model.getMessageId() + " " + model.getMessage());
    }

    @Override
    public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel model) {
        events.add("onRemoteNotificationReceivedInForeground " + model.getMessageId() + " " + model.getMessage());
    }
}
