package sdk;

import java.util.ArrayList;

import app.client.ClientException;

/**
 * Settings and callback types of the request client.
 */
public final class SdkConfig {
	/**
	 * Volatile so that a change is seen by every thread without locking.
	 */
	private static volatile boolean debugEnabled;

	public enum PushMode {
		Disabled,
		Enabled,
		RtoasterFCMInstanceEnabled
	}

	/**
	 * Told whether a track request was answered OK.
	 */
	public interface TrackCallback {
		void onSuccess();

		void onFailure(ClientException error);
	}

	/**
	 * Gets the recommended item ids, or why there are none.
	 */
	public interface RecommendCallback {
		/**
		 * items may be empty.
		 */
		void onSuccess(ArrayList<String> items);

		void onFailure(ClientException error);
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	/**
	 * Errors with no caller to hand them to (such as a push token that can't be had) are logged.
	 */
	public static void reportError(Exception error) {
		SdkLogger.logError(error);
	}
}
