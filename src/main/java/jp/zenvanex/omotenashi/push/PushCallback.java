/*
 * Defines the handlers the push layer calls back into, plus a two-value result type for server
 * requests. The launch callbacks fire when the app is opened from a notification, and the received
 * callbacks fire when a local alarm or remote message arrives in the foreground or background. The
 * two changed callbacks carry the outcome of sending the enable flag or the country to the server,
 * wrapped in Result.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * リモート通知、ローカル通知に対するコールバック通知です。<br>
 * 各イベントに対するハンドラを指定します。<br>
 */
public interface PushCallback {
    /**
     * ローカル通知を起因としてアプリケーションが起動された時に発報されるコールバックです。<br>
     * 指定したローカル通知は一端削除され、再度スケジューリングする必要があります。
     *
     * @param localDataModel ローカル通知の中身です。<br>
     */
    void onLaunchFromLocalNotification(@NonNull PushLocalDataModel localDataModel);

    /** リモート通知を起因としてアプリケーションが起動された時に発報されるコールバックです。<br>
     *
     * @param remotePushDataModel リモート通知の中身です。<br>
     * @param dataObject リモート通知に含まれていたJSONデータを表すJSONObject
     */
    void onLaunchFromRemotePushNotification(@NonNull PushRemoteDataModel remotePushDataModel, @NonNull final JSONObject dataObject);

    /**
     * ローカル通知を受信、バックグランドでアプリケーションが非アクティブな状態、もしくは全くアプリケーションが起動されていない状態を示します。<br>
     *
     * @param localDataModel ローカル通知の中身です。<br>
     */
    void onLocalNotificationReceivedInBackground(@NonNull PushLocalDataModel localDataModel);

    /**
     * ローカル通知を受信、フォアグランドでアプリケーションがアクティブな状態で受信したことを示す。<br>
     *
     * @param localDataModel ローカル通知の中身です。<br>
     */
    void onLocalNotificationReceivedInForeground(@NonNull PushLocalDataModel localDataModel);

    /**
     * 配信対象国の設定処理結果。<br>
     *
     * @param result 通知配信対象国の設定処理<br>
     * &nbsp;設定処理の結果<br>
     */
    void onNotificationCountryChanged(@NonNull Result result);

    /**
     * 通知受信希望設定をサーバ側へ反映を試みた結果を通知します。<br>
     *
     * @param result 通知受信可/不可設定のサーバ側反映処理結果<br>
     */
    void onNotificationEnableChanged(@NonNull Result result);

    /**
     * 通知を受信、バックグランドでアプリケーションが非アクティブな状態、もしくは全くアプリケーションが起動されていない状態を示します。<br>
     *
     * @param remotePushDataModel リモート通知の中身です。<br>
     */
    void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel remotePushDataModel);

    /** 通知を受信、フォアグランドでアプリケーションがアクティブな状態で受信したことを示す。<br>
     *
     * @param remotePushDataModel リモート通知の中身です。<br>
     */
    void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel remotePushDataModel);

    /**
    * 登録結果。<br>
    */
    enum Result {
        /** 成功 */
        RESULT_SUCCESS(1),

        /** 失敗 */
        RESULT_FAILURE(0);

        /**
         * Numeric form of the result: 1 for success and 0 for failure, as passed in each
         * constant's declaration.
         */
        @IntRange(from = 0, to = 1)
        private final int mResult;

        /**
         * Only the two constants above call this, so the stored value is always 0 or 1.
         */
        Result(@IntRange(from = 0, to = 1) int result) {
            this.mResult = result;
        }

        /**
         * 成功失敗を表現する値を取得します。
         * @return 成功の場合、1/失敗の場合、0
         */
        @IntRange(from = 0, to = 1)
        public int getResultValue() {
            return this.mResult;
        }

        /**
         * 成功失敗を返却する
         * @param result 成功/失敗フラグ
         * @return 成功/失敗Enum
         */
        @IntRange(from = 0, to = 1)
        public static Result getResult(boolean result) {
            // Maps a request's success flag to a constant; for example, true gives RESULT_SUCCESS,
            // whose getResultValue is 1. The server listeners in PushInternal use this to build
            // the callback argument.
            return result ? RESULT_SUCCESS : RESULT_FAILURE;
        }

    }
}
