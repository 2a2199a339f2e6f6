/*
 * Converts between Calendar and date-time text with a numeric zone offset, using one shared
 * US-locale formatter for both directions. Null or unparsable input maps to the epoch instead of
 * throwing, so callers always get a Calendar.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * CyPush SDK 内部データモデル用ヘルパー
 */
final class UtilDataModelHelper {

    /**
     * The single formatter is shared by parsing and formatting. Its pattern expects an offset in
     * the form +0900 after the seconds.
     */
    private static final SimpleDateFormat DATE_FORMAT ;

    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    private UtilDataModelHelper() {
        // プロパティを持たないのでインスタンス化は不可
    }

    /**
     * 指定された日付文字列を Calendar に変換して返します。
     * @param value 日付文字列。
     * @return 日付文字列が null または不正な形式の場合 エポック時刻（0時0分0秒、1970年1月1日）を返します。
     */
    @NonNull
    public static Calendar getCreatedAtFromString(@Nullable final String value) {
        Calendar ret;
        // The null check turns a missing value into the epoch without attempting a parse.
        if (value == null) {
            ret = getEpoch();
        } else {
            // Calendar.getInstance uses the default zone; setTime then fixes the parsed instant,
            // so the offset in the text decides the result.
            ret = Calendar.getInstance();
            try {
                ret.setTime(DATE_FORMAT.parse(value));
            } catch (ParseException e) {
                OmoteLog.w("created_at: %s is not valid format.", value);
                // Falls back to the epoch so the method keeps its non-null contract even when the
                // value is malformed.
                ret = getEpoch();
            }
        }
        return ret;
    }

    /**
     * エポック時刻の日時を返します
     * @return エポック時刻の日時 (0時0分0秒、1970年1月1日)
     */
    @NonNull
    private static Calendar getEpoch() {
        Calendar epoch = Calendar.getInstance();
        // Zero milliseconds is 1970-01-01 00:00:00 UTC, held in the default time zone.
        epoch.setTimeInMillis(0);
        return epoch;
    }

    /**
     * 指定された日時を yyyy-MM-dd'T'HH:mm:ssZ 形式の文字列に変換します。
     * @param when 日時
     * @return 変換された日付文字列
     */
    @NonNull
    static String getFormattedDate(@NonNull Calendar when) {
        // Formats in the JVM default time zone with its numeric offset, the inverse of
        // getCreatedAtFromString.
        return DATE_FORMAT.format(when.getTime());
    }
}
