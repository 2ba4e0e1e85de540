package sdk;

import android.util.Log;

/**
 * Logs of the request client, under one tag.
 */
public final class SdkLogger {
	public static final String TAG = "app.client";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logError(Exception error) {
		// String.valueOf keeps a null error from failing the message, and Log.e also writes the
		// stack trace.
		Log.e(TAG, String.valueOf(error), error);
	}
}
