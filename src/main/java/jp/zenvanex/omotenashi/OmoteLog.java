package jp.zenvanex.omotenashi;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. A message is formatted only when arguments are given, so
 * plain text holding '%' or null is logged as it is.
 */
public final class OmoteLog {

    private static final String TAG = "Omotenashi";

    private OmoteLog() {
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void printStackTrace(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
