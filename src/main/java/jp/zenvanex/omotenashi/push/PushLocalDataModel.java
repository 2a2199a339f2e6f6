/*
 * Rebuilds a scheduled local notification from the JSON record that
 * PushInternal.scheduleLocalNotification writes, using the key constants declared here. It exposes
 * the fields read-only to callbacks and to PushLocalNotifier, and keeps the full JSON object
 * alongside them.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalDataModel {

    /** LocalDataのラベルを表す予約文字列 */
    public static final String LOCAL_DATA_KEY_LABEL = "LOCAL_DATA_KEY_LABEL";

    /** LocalDataの通知IDを表す予約文字列 */
    public static final String LOCAL_DATA_KEY_NOTIFICATION_ID = "LOCAL_DATA_KEY_NOTIFICATION_ID";

    /** LocalDataの送信IDを表す予約文字列 */
    public static final String LOCAL_DATA_KEY_SCHEDULED_ID = "LOCAL_DATA_KEY_SCHEDULED_ID";

    /** LocalDataの送信日時を表す予約文字列 */
    public static final String LOCAL_DATA_KEY_SCHEDULED_AT = "LOCAL_DATA_KEY_SCHEDULED_AT";

    /** LocalDataのメッセージを表す予約文字列 */
    public static final String LOCAL_DATA_KEY_MESSAGE = "LOCAL_DATA_KEY_MESSAGE";

    /** LocalPushDataを表現する文字列*/
    public static final String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";

    /** 通知を識別するラベルIDです。 */
    @NonNull
    private final String _labelId;

    /**
     * Held as a string even though it is written as an int; callers parse it back with
     * Integer.valueOf before posting or removing the notification.
     */
    @NonNull
    private final String _notificationId;

    /**
     * Random UUID string, generated once per scheduling call.
     */
    @NonNull
    private final String _scheduledId;

    /** 通知がスケジューリングされた日時です */
    @NonNull
    private final Calendar _scheduledAt;

    /** プッシュのメッセージ本文です */
    @NonNull
    private final String _messageText;

    /** プッシュの時に渡ってくるJSONデータ */
    @NonNull
    private final JSONObject _jsonData;

    /**
     * JSONObjectからPushLocalDataModelを初期化します。<br>
     *
     * @param jsonObject ローカル通知の中身を格納したJSONObject
     */
    public PushLocalDataModel(@NonNull final JSONObject jsonObject) throws JSONException{
        // Keeps the same JSONObject reference, so later changes to that object show through
        // getJsonData.
        this._jsonData = jsonObject;

        // optString with a "" default turns a missing key into an empty string instead of an
        // exception, so these fields are never null.
        this._labelId = jsonObject.optString(LOCAL_DATA_KEY_LABEL, "");
        this._notificationId = jsonObject.optString(LOCAL_DATA_KEY_NOTIFICATION_ID, "");
        this._scheduledId = jsonObject.optString(LOCAL_DATA_KEY_SCHEDULED_ID, "");
        // No default is passed here, so a missing date reaches the helper as optString's own
        // empty-string fallback.
        this._scheduledAt = UtilDataModelHelper.getCreatedAtFromString(jsonObject.optString(LOCAL_DATA_KEY_SCHEDULED_AT));
        this._messageText = jsonObject.optString(LOCAL_DATA_KEY_MESSAGE, "");
    }

    /**
     * 通知のラベルIDを返却します。<br>
     *
     * @return スケジューリング時に指定されたラベルID
     */
    @NonNull
    public String getId() {
        return this._labelId;
    }

    /**
     * 通知IDを返却します。<br>
     *
     * @return 通知IDを返却します。
     */
    @NonNull
    public String getNotificationId() { return this._notificationId; }

    /**
     * スケジューリング時に生成されたIDを返却します。<br>
     *
     * @return 例. "123e4567-e89b-12d3-a456-426652340000"
     */
    @NonNull
    public String getScheduledId() {
        return this._scheduledId;
    }

    /**
     * 通知がスケジューリングされた日時を返却します。<br>
     *
     * @return 通知日時
     */
    @NonNull
    public Calendar getScheduledAt() {
        return this._scheduledAt;
    }

    /**
     * プッシュ通知メッセージ本文を返却します
     *
     * @return プッシュ通知メッセージ本文
     */
    @NonNull
    public String getMessage() {
        return this._messageText;
    }

    /**
     * ローカル通知の元となったJSONデータを取得します。
     *
     * @return JSONObject:任意のJSONObject
     */
    @NonNull
    public JSONObject getJsonData(){
        return this._jsonData;
    }
}
