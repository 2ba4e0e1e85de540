/*
 * Sends every SDK message to Android's logcat under the one tag Repro, at the level each method
 * names; event pretty-prints a tracked event's JSON.
 */
package io.repro.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the SDK's messages to logcat under one tag.
 */
public final class Log {

    /**
     * One shared tag lets a single logcat filter show all SDK output.
     */
    private static final String TAG = "Repro";

    private Log() {
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void v(String message, Throwable t) {
        android.util.Log.v(TAG, message, t);
    }

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void i(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        android.util.Log.e(TAG, message, t);
    }

    /**
     * Prints a tracked event as indented JSON.
     */
    public static void event(JSONObject event) {
        try {
            android.util.Log.d(TAG, "Event: " + event.toString(4));
        } catch (JSONException e) {
            // toString(4) indents 4 spaces per level and can throw JSONException; the event is
            // then logged in its plain string form instead.
            android.util.Log.d(TAG, "Event: " + event);
        }
    }
}
