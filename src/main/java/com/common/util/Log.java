package com.common.util;

/**
 * The app's log, over android.util.Log with one tag.
 */
public class Log {
    private static final String TAG = "JPHD";

    public static void i(String msg) {
        // String.valueOf logs a null message as the text "null".
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
