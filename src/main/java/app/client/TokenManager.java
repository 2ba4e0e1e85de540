package app.client;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import sdk.SdkConfig;

/**
 * Gets the push token from Firebase and keeps it in the app's preferences, pending until a request
 * that carried it was answered OK. A token told to the server more than a week ago (server time)
 * is expired and fetched again.
 */
public final class TokenManager {
	static final String PREFERENCES = "app.client.token";
	static final String KEY_TOKEN = "token";
	static final String KEY_PENDING = "pending";
	static final String KEY_REPORTED = "reportedAt";
	/**
	 * 7 days × 24 h × 3,600,000 ms = 604,800,000 ms.
	 */
	static final long LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000;

	public interface Listener {
		void onTokenChanged(TokenManager source, String pushToken, boolean refreshed);

		void onTokenError(TokenManager source, Exception error);
	}

	private final SdkConfig.PushMode pushMode;
	private final Listener listener;
	private final SharedPreferences preferences;
	/**
	 * Server clock minus local clock. It stays 0 until syncServerTime runs, so now() is the local
	 * time until then.
	 */
	private volatile long serverTimeOffset;

	public TokenManager(Application application, SdkConfig.PushMode pushMode, Listener listener) {
		this.pushMode = pushMode;
		this.listener = listener;
		this.preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Asks Firebase for the token; the listener gets it (refreshed when it differs from the saved one
	 * or that one expired), or the error where Google Play services or Firebase are missing.
	 */
	public void refresh() {
		Task<String> task;
		try {
			if (this.pushMode == SdkConfig.PushMode.RtoasterFCMInstanceEnabled) {
				// In this push mode the token is taken from the Firebase instance ID, not from
				// FirebaseMessaging.
				task = FirebaseInstanceId.getInstance().getInstanceId().continueWith(done -> done.getResult().getToken());
			} else {
				task = FirebaseMessaging.getInstance().getToken();
			}
		} catch (Exception e) {
			this.listener.onTokenError(this, e);
			return;
		}
		task.addOnCompleteListener(done -> {
			if (done.isSuccessful() && done.getResult() != null) {
				String token = done.getResult();
				// A first token, with nothing saved, counts as refreshed because equals(null) is
				// false.
				this.listener.onTokenChanged(this, token, !token.equals(this.preferences.getString(KEY_TOKEN, null)) || isExpired());
			} else {
				this.listener.onTokenError(this, done.getException() != null ? done.getException() : new IllegalStateException("no push token"));
			}
		});
	}

	/**
	 * Keeps the token as pending: getPushToken hands it to requests until the server took it.
	 */
	public void saveToken(String token) {
		// Removing the report time keeps the old token's age from marking the new one expired.
		// apply writes to disk asynchronously.
		this.preferences.edit().putString(KEY_TOKEN, token).putBoolean(KEY_PENDING, true).remove(KEY_REPORTED).apply();
	}

	/**
	 * The saved token while it is pending, else null.
	 */
	public String getPushToken() {
		return isPending() ? this.preferences.getString(KEY_TOKEN, null) : null;
	}

	public boolean isPending() {
		return this.preferences.getBoolean(KEY_PENDING, false);
	}

	/**
	 * The server answered OK to a request that carried token: no longer pending, its age counts from
	 * serverTime (or the local clock when the server's date was unknown).
	 */
	public void updatePushInfo(String token, long serverTime) {
		// Only the token still saved is confirmed. An answer for a token replaced meanwhile leaves
		// the new one pending.
		if (token != null && token.equals(this.preferences.getString(KEY_TOKEN, null))) {
			// A serverTime of 0 or less means the server's date was unknown.
			this.preferences.edit().putBoolean(KEY_PENDING, false).putLong(KEY_REPORTED, serverTime > 0L ? serverTime : now()).apply();
		}
	}

	public void syncServerTime(long serverTime) {
		this.serverTimeOffset = serverTime - System.currentTimeMillis();
	}

	public boolean isExpired() {
		long reported = this.preferences.getLong(KEY_REPORTED, 0L);
		// A token never reported (0) never expires. One reported at T expires once now() passes T
		// + 604,800,000.
		return reported > 0L && now() - reported > LIFETIME_MILLIS;
	}

	long now() {
		return System.currentTimeMillis() + this.serverTimeOffset;
	}
}
