/*
 * Turns a push payload JSON object into read-only fields, all read once in the constructor. The
 * nested "message" object supplies the ids, the text and the send time, and the optional "v2"
 * object supplies priority, category and a large image URL. A missing sub-object leaves fixed
 * defaults instead of throwing. The two nested enums map wire strings to typed values, and the
 * caller's JSON object is kept by reference for getJsonData.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CyPush リモート通知データモデル
 */
public class PushRemoteDataModel {

    /**
     * プライオリティ種別
     */
    public enum PriorityType {
        LOW("low"),
        DEFAULT("default"),
        HIGH("high");

        @NonNull
        private final String mName;

        PriorityType(@NonNull String name) {
            mName = name;
        }

        /**
         * Scans the values with an exact, case-sensitive match on the wire name, so "HIGH" yields
         * null. Null input, or any string other than low, default or high, returns null rather
         * than throwing, so callers must handle null.
         */
        @Nullable
        public static PriorityType parse(@Nullable String name) {
            PriorityType ret = null;
            if (name != null) {
                for (PriorityType type : PriorityType.values()) {
                    if (type.mName.equals(name)) {
                        ret = type;
                        break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * カテゴリ種別
     */
    public enum CategoryType {
        PROMO("promo"),
        SOCIAL("social");

        @NonNull
        private final String mName;

        CategoryType(@NonNull String name) {
            mName = name;
        }

        /**
         * Same exact-match scan as PriorityType.parse: only "promo" and "social" map to a value,
         * and anything else gives null.
         */
        @Nullable
        public static CategoryType parse(@Nullable String name) {
            CategoryType ret = null;
            if (name != null) {
                for (CategoryType type : CategoryType.values()) {
                    if (type.mName.equals(name)) {
                        ret = type;
                        break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * The outer "message" key selects the sub-object and the inner one of the same name selects
     * its text, so both constants are needed even though their values match.
     */
    private static final String REMOTE_DATA_KEY_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_ID = "id";
    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";
    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";
    private static final String REMOTE_DATA_KEY_V2 = "v2";
    private static final String REMOTE_DATA_KEY_V2_PRIORITY = "priority";
    private static final String REMOTE_DATA_KEY_V2_CATEGORY = "category";
    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";
    private static final String PRIORITY_KEY_LOW = "low";
    private static final String PRIORITY_KEY_DEFAULT = "default";
    private static final String PRIORITY_KEY_HIGH = "high";
    private static final String CATEGORY_KEY_PROMO = "promo";
    private static final String CATEGORY_KEY_SOCIAL = "social";

    @NonNull
    private final String _messageId;
    @NonNull
    private final String _notificationId;
    @NonNull
    private final String _message;
    @Nullable
    private final Calendar _created_at;

    @Nullable
    private final PriorityType _priority;
    @Nullable
    private final CategoryType _category;
    @Nullable
    private final String _largeImageUrl;

    /**
     * Holds the caller's object itself, not a copy, so changes made to it later show through
     * getJsonData.
     */
    @NonNull
    private final JSONObject _jsonData;

    public PushRemoteDataModel(@NonNull JSONObject jsonObject) throws JSONException, ParseException {
        _jsonData = jsonObject;

        // optJSONObject returns null when the key is absent or is not an object. In that case all
        // three strings become empty and created_at stays null.
        JSONObject message = jsonObject.optJSONObject(REMOTE_DATA_KEY_MESSAGE);
        if (message == null) {
            _messageId = "";
            _notificationId = "";
            _message = "";
            _created_at = null;
        } else {
            _messageId = message.optString(REMOTE_DATA_KEY_MESSAGE_ID, "");
            // The notification id defaults to "0" when the message object exists but lacks the
            // key. This differs from the empty string used when the whole message object is
            // missing.
            _notificationId = message.optString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID, "0");
            _message = message.optString(REMOTE_DATA_KEY_MESSAGE_MESSAGE, "");
            // The helper turns an unparsable value into the epoch and never returns null, so when
            // a message object exists this field is always set.
            _created_at = UtilDataModelHelper.getCreatedAtFromString(message.optString(REMOTE_DATA_KEY_MESSAGE_CREATED_AT));
        }

        // The optional v2 block follows the same pattern. Without it, priority, category and image
        // URL all stay null.
        JSONObject v2 = jsonObject.optJSONObject(REMOTE_DATA_KEY_V2);
        if (v2 == null) {
            _priority = null;
            _category = null;
            _largeImageUrl = null;
        } else {
            // A missing or unrecognised value finds no enum match and leaves the field null, which
            // the notifier reads as "leave the platform default".
            _priority = PriorityType.parse(v2.optString(REMOTE_DATA_KEY_V2_PRIORITY));
            _category = CategoryType.parse(v2.optString(REMOTE_DATA_KEY_V2_CATEGORY));
            // The explicit null fallback keeps an absent URL null. The notifier relies on that
            // null to pick the big-text style instead of starting an image download.
            _largeImageUrl = v2.optString(REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL, null);
        }
    }

    /**
     * メッセージIDを取得します
     * @return メッセージID
     */
    @NonNull
    public String getMessageId() {
        return _messageId;
    }

    /**
     * 通知IDを取得します
     * @return 通知ID
     */
    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    /**
     * メッセージを取得します
     * @return メッセージ
     */
    @NonNull
    public String getMessage() {
        return _message;
    }

    /**
     * メッセージ送信日時を取得します
     * @return メッセージ送信日時。message が無い場合は null。
     */
    @Nullable
    public Calendar getCreatedAt() {
        return _created_at;
    }

    /**
     * プライオリティを取得します
     * @return プライオリティ。未設定の場合は null。
     */
    @Nullable
    public PriorityType getPriority() {
        return _priority;
    }

    /**
     * カテゴリを取得します
     * @return カテゴリ。未設定の場合は null。
     */
    @Nullable
    public CategoryType getCategory() {
        return _category;
    }

    /**
     * 拡大イメージ画像URLを取得します
     * @return 拡大イメージ画像URL。未設定の場合は null。
     */
    @Nullable
    public String getLargeImageUrl() {
        return _largeImageUrl;
    }

    /**
     * 受信データを JSON の状態で返します
     * @return 受信データの JSON
     */
    @NonNull
    public JSONObject getJsonData() {
        return _jsonData;
    }
}
