/*
 * Sends messages to the Android log at info, debug or error level. String.valueOf turns a null
 * message into the text "null". Only log and the one-argument debug use the fixed tag; the other
 * methods take the caller's tag.
 */
package logging;

import android.util.Log;

/**
 * Static logging to the Android log. Calls without a tag use "WorldPhone".
 */
public class Logger {
    private static final String TAG = "WorldPhone";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, String.valueOf(message), e);
    }

    public static void error(Exception e, String tag, String message) {
        Log.e(tag, String.valueOf(message), e);
    }
}
