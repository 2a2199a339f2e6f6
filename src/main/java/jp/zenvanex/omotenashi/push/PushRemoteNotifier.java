/*
 * Builds and posts one system notification for a PushRemoteDataModel, with title and icons from
 * ConfigModel and the message text as the body. Category and priority are mapped to platform
 * constants only on API levels that support them. setContentIntent must be called before show for
 * a tap action to be attached. With a large image URL, posting waits for an asynchronous download
 * and uses a big-picture style, falling back to the plain builder if no bitmap arrives; without
 * one, a big-text style is posted at once.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

/**
 * CyPush リモート通知クラス
 */
class PushRemoteNotifier {

    @NonNull
    private final Context _appContext;

    @NonNull
    private final PushRemoteDataModel _model;

    /**
     * Stays null until setContentIntent is called; show then posts a notification with no tap
     * action.
     */
    @Nullable
    private PendingIntent _launchIntent;

    /**
     * コンストラクタ
     * @param appContext Application Context
     * @param model 受信リモートデータモデル
     */
    public PushRemoteNotifier(@NonNull Context appContext, @NonNull PushRemoteDataModel model) {
        _appContext = appContext;
        _model = model;
    }

    /**
     * 通知を表示します
     * @param notificationId 表示する通知の ID
     * @param configModel CyPush アプリ設定モデル
     */
    @SuppressWarnings("deprecation")
    public void show(
            final int notificationId,
            @NonNull ConfigModel configModel
    ) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_appContext);
        builder.setSmallIcon(configModel.getNotificationSmallIcon());
        builder.setTicker(configModel.getNotificationTitle());
        // The large icon is decoded from the configured resource only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Resources res = _appContext.getResources();
            int largeIconId = configModel.getNotificationLargeIcon();

            Bitmap largeIcon = BitmapFactory.decodeResource(res, largeIconId);
            builder.setLargeIcon(largeIcon);
        }
        builder.setContentTitle(configModel.getNotificationTitle());
        builder.setContentText(_model.getMessage());

        // Null on API levels below 21 or when the payload had no known category; the builder's
        // category is then left unset.
        String category = getCategoryValue(_model.getCategory());

        if (category != null) {
            builder.setCategory(category);
        }

        Integer priority = getPriorityValue(_model.getPriority());

        if (priority != null) {
            builder.setPriority(priority);
        }

        // Uses the default sound, lights and vibration. Auto-cancel removes the notification when
        // the user taps it.
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);
        if (_launchIntent != null) {
            builder.setContentIntent(_launchIntent);
        }

        final NotificationManager manager = (NotificationManager)_appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is final so the download callback can finish it later. A failed download
        // passes null and still posts the notification, only without the picture.
        if (_model.getLargeImageUrl() != null) {
            UtilImageLoader task  = new UtilImageLoader(new UtilImageLoader.CyPushImageLoaderCallback() {
                @Override
                public void callback(Bitmap bitmap) {
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                        style.bigPicture(bitmap);
                        // The summary text repeats the message so it stays visible below the
                        // expanded picture.
                        style.setSummaryText(_model.getMessage());
                        manager.notify(notificationId, style.build());
                    } else {
                        manager.notify(notificationId, builder.build());
                    }
                }
            });
            task.execute(_model.getLargeImageUrl());

        } else {
            // The big-text style lets a long message expand past the single collapsed line.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(_model.getMessage());
            manager.notify(notificationId, style.build());
        }
    }

    /**
     * Returns a platform category string only on API 21 and above with a known category. Otherwise
     * it returns null so the caller skips setCategory.
     */
    @Nullable
    private String getCategoryValue(@Nullable PushRemoteDataModel.CategoryType category) {
        String ret = null;
        // Android 5.0 (Lollipop, API 21) 以上に対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && category != null) {
            switch(category) {
                case PROMO:
                    ret = Notification.CATEGORY_PROMO;
                    break;
                case SOCIAL:
                    ret = Notification.CATEGORY_SOCIAL;
                    break;
            }
        }
        return ret;
    }

    /**
     * Returns a boxed Integer so null can mean "leave the builder's default priority". A value is
     * returned only on API 16 and above with a known priority.
     */
    @Nullable
    private Integer getPriorityValue(@Nullable PushRemoteDataModel.PriorityType priority) {
        Integer ret = null;
        // Android 4.1 (Jelly Bean, API 16) 以上に対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && priority != null) {
            switch(priority) {
                case LOW:
                    ret = NotificationCompat.PRIORITY_LOW;
                    break;
                case DEFAULT:
                    ret = NotificationCompat.PRIORITY_DEFAULT;
                    break;
                case HIGH:
                    ret = NotificationCompat.PRIORITY_HIGH;
                    break;
            }
        }
        return ret;
    }

    /**
     * コンテントインテント（通知を選択した際のアクション）を設定します
     * @param intent Push からの通知をアプリケーション内で受け取る PendingIntent
     */
    public void setContentIntent(@NonNull final Intent intent) {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent that matches
        // this intent's target, action and categories, then creates a new one with the current
        // extras. Earlier notifications holding the old PendingIntent therefore lose their tap
        // action.
        _launchIntent = PendingIntent.getActivity(_appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
