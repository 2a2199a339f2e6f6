package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Calendar;

/**
 * Pushクラス（ユーティリティ）<br>
 * PushInternalのインスタンスメソッドを、簡単に使えるようにするためのクラス<br>
 * 設定周りの情報はUtilUserPrefsに保存されている<br>
 * 格納する情報：
 * <ul>
 *     <li>Registered notification ID</li>
 *     <li>起動時のダイアログ設定</li>
 * </ul>
 */


public class Push {

    /**
     * 各イベントに対するハンドラを指定します。<br>
     *
     * @param context       applicationcontext
     * @param callback      PushCallbackハンドラ
     */
    public static void initialize(@NonNull Context context, @NonNull PushCallback callback){
        // Call this before processIntent, because doProcessIntent throws IllegalStateException
        // while no callback is set. It also resets the sandbox flag to false, so call
        // setIsPushSandbox afterwards.
        PushInternal.getInstance().initialize(context, callback);
    }

    /**
     * 通知受信時にユーザへ通知を確認するダイアログの表示の有効/無効を設定します。<br>
     *
     * @param enabled true=有効/false=無効
     */
    public static void setEnableNotificationDialog(@NonNull Context context, boolean enabled) {
        PushInternal.getInstance().setEnableNotificationDialog(context, enabled);
    }

    /**
     * 通知受信時にユーザ確認のダイアログを表示するかの設定を取得します。
     *
     * @return ダイアログ表示の有効/無効フラグ
     */
    public static boolean isEnableNotificationDialog(@NonNull Context context){
        return PushInternal.getInstance().isEnableNotificationDialog(context);
    }

    /**
     * 受信制限の設定状態を変更します。<br>
     *
     * @param enabled true=受信する/false=しない
     */
    public static void setNotificationsEnabled(@NonNull Context context, boolean enabled){
        PushInternal.getInstance().setNotificationsEnabled(context, enabled);
    }

    /**
     * リモート通知の受信設定をするかの設定を取得します。<br>
     *
     * @return true=受信する/false=しない
     */
    public static boolean isRemoteNotificationEnabled(@NonNull Context context){
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    /**
     * Tokenが登録されたときに呼ばれるメソッドです。<br>
     * Tokenを保存し、通知配信対象国"JP"としてサーバに送信します。
     * @param registrationId 登録されたToken
     */
    public static void onRegistered(@NonNull Context context, @NonNull String registrationId){
        // The country is always sent as "JP" here. Call updateCountry afterwards to send another
        // country with the stored token.
        PushInternal.getInstance().onRegistered(context, registrationId, "JP");
    }

    /**
     * 通知配信対象国を登録します。<br>
     * @param country 通知配信対象国
     */
    public static void updateCountry(@NonNull Context context, @NonNull String country){
        // If no token has been stored yet, this only logs. onNotificationCountryChanged fires only
        // when a token exists.
        PushInternal.getInstance().updateCountry(context, country);
    }
    /**
     * Push APIをSandboxで利用するかを設定します。
     * @param isPushSandbox テストをSandboxで行うかのフラグ
     */
    public static void setIsPushSandbox(@NonNull Context context, boolean isPushSandbox){
        // initialize overwrites this flag with false, so set it after initialize.
        PushInternal.getInstance().setIsPushSandbox(context, isPushSandbox);
    }

    /**
     * リモート通知の受信設定をするかの設定をサーバに送信します。<br>
     *
     * @param isEnabled リモート通知を受信するフラグ
     */
    public static void sendIsEnablePush(@NonNull Context context, boolean isEnabled) {
        // The server result comes back through onNotificationEnableChanged on the callback given
        // to initialize.
        PushInternal.getInstance().sendIsEnablePush(context, isEnabled);
    }

    /**
     * uidとFCMのtokenをサーバに送信します。<br>
     *
     * @param registrationId FCMのtoken
     * @param country        通知配信対象国を指定しますISOコードの二文字
     */
    public static void sendUidAndToken(@NonNull Context context, @NonNull String registrationId, @NonNull String country) {
        // No listener is passed, so no callback reports the result of this send.
        PushInternal.getInstance().sendUidAndToken(context, registrationId, country);
    }

    /**
     * ローカル通知をスケジューリングします。<br>
     * 同じラベルIDでスケジューリングすると、上書きされます。
     *
     * @param messageText   通知のテキスト
     * @param delayMsec     通知を遅延させるms間隔（秒単位に切り捨て）
     * @param labelId       通知登録に対して利用者が付与する識別子ラベル（複数通知の区別、フィールドで参照可能）
     * @param priority      通知の優先順位。「HIGH」だと、端末がスリープしていたとしてもDozeモード時ですらも有効化する。
     * @param notificationId 通知の固有ID。同じIDを指定すると通知が上書きされる。
     */
    public static void scheduleLocalNotification(@NonNull Context context, @NonNull String messageText, long delayMsec, @NonNull String labelId,
                                          @NonNull LocalNotificationPriority priority, int notificationId){
        // The fire time is the current time plus the delay.
        Calendar calendar = Calendar.getInstance();
        // The delay is truncated to whole seconds, e.g. 90500 ms becomes 90 s. The seconds count
        // is cast to int, so delays beyond Integer.MAX_VALUE seconds wrap around.
        calendar.add(Calendar.SECOND, (int)(delayMsec/1000));
        PushInternal.getInstance().scheduleLocalNotification(context, messageText, calendar, labelId, priority, notificationId);
    }

    /**
     * ローカル通知をスケジューリングします。<br>
     * 同じラベルIDでスケジューリングすると、上書きされます。
     *
     * @param messageText   通知のテキスト
     * @param when          通知を遅延させるdatetime
     * @param labelId       通知登録に対して利用者が付与する識別子ラベル（複数通知の区別、フィールドで参照可能）
     * @param priority      通知の優先順位。「HIGH」だと、端末がスリープしていたとしてもDozeモード時ですらも有効化する。
     * @param notificationId 通知の固有ID。同じIDを指定すると通知が上書きされる。
     */
    public static void scheduleLocalNotification(@NonNull Context context, @NonNull String messageText, @NonNull Calendar when, @NonNull String labelId,
                                          @NonNull LocalNotificationPriority priority, int notificationId){
        PushInternal.getInstance().scheduleLocalNotification(context, messageText, when, labelId, priority, notificationId);
    }

    /**
     * ローカル通知をキャンセルします。<br>
     *
     * @param labelId エントリのキーラベルID
     * @return 削除されたエントリが存在した時はTRUE, 存在しない時はFALSE
     */
    public static boolean cancelLocalNotification(@NonNull Context context, @NonNull String labelId){
        // The label is dropped from the tracked set even when no alarm was pending and false is
        // returned.
        return PushInternal.getInstance().cancelLocalNotification(context, labelId);
    }

    /**
     * スケジューリング済みのローカル通知をすべてキャンセルします。<br>
     */
    public static void cancelAllLocalNotification(@NonNull Context context){
        PushInternal.getInstance().cancelAllLocalNotification(context);
    }

    /**
     * リモート通知・ローカル通知を経由したアプリケーション起動か否かをIntentをチェックします。<br>
     * Glue Activity経由のときは、Intentは保存されているので、それを再度取り出して使います。<br>
     * 呼び出さない場合、各コールバック（onLaunchFrom...）が呼ばれることはありません。<br>
     * @param context アプリケーションコンテキスト
     */
    public static void processIntent(@NonNull final Context context){
        // Handling is delayed by 100 ms and skipped entirely if a configuration change broadcast
        // arrives in that window. Call this on a thread with a Looper.
        PushInternal.getInstance().processIntent(context);
    }

    /**
     * FCMが発行した登録IDを取得する。<br>
     * @param context アプリケーションコンテキスト
     * @return FCMが発行した登録ID
     */
    @NonNull
    public static String getRegistrationId(@NonNull Context context){
        // An empty value means onRegistered has not stored a token; updateCountry treats it that
        // way.
        return PushInternal.getInstance().getRegistrationId(context);
    }
}
