/*
 * Builds and posts one status-bar notification for a local notification record, using the title
 * and icons from ConfigModel and the record's message. setContentIntent must be called before show
 * for a tap to open anything.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

class PushLocalNotifier {

    @NonNull
    private final Context _appContext;

    @NonNull
    private final PushLocalDataModel _model;

    /**
     * Stays null unless setContentIntent is called; in that case the posted notification has no
     * tap action.
     */
    @Nullable
    private PendingIntent _launchIntent = null;

    public PushLocalNotifier(@NonNull Context appContext, @NonNull PushLocalDataModel model) {
        this._appContext = appContext;
        this._model = model;
    }

    public void show(int notificationId, @NonNull ConfigModel configModel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this._appContext);
        builder.setSmallIcon(configModel.getNotificationSmallIcon());

        builder.setTicker(configModel.getNotificationTitle());
        // The large icon is decoded and set only on API 11 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int largeIconId = configModel.getNotificationLargeIcon();
            Bitmap largeIcon = BitmapFactory.decodeResource(this._appContext.getResources(), largeIconId);
            builder.setLargeIcon(largeIcon);
        }
        builder.setContentTitle(configModel.getNotificationTitle());
        builder.setContentText(this._model.getMessage());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Removes the notification when the user taps it.
        builder.setAutoCancel(true);

        if(this._launchIntent != null) {
            builder.setContentIntent(this._launchIntent);
        }

        NotificationManager manager = (NotificationManager)this._appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // BigTextStyle lets a long message expand in full instead of being cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(this._model.getMessage());
        // Posting with an ID that is already shown replaces that notification.
        manager.notify(notificationId, bigTextStyle.build());
    }

    public void setContentIntent(@NonNull Intent intent) {
        // FLAG_CANCEL_CURRENT cancels any matching PendingIntent so this call's extras are used;
        // every call shares request code 0.
        this._launchIntent = PendingIntent.getActivity(this._appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
