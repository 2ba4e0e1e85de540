package io.repro.android;

import android.content.Context;
import android.os.Bundle;

/**
 * The SDK's settings: the app's token, the IDs sent along with the events, and the servers' URLs.
 */
public final class Config {

    /**
     * Manifest meta-data holding the base URL of the SDK's servers, e.g.
     * {@code <meta-data android:name="io.repro.android.ServerBaseUrl" android:value="http://localhost:8080"/>}.
     */
    static final String METADATA_KEY_SERVER_BASE_URL = "io.repro.android.ServerBaseUrl";

    private static final String PREFS = "io.repro.android.Config";
    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";

    public static final Env env = new Env();

    public static final SessionConfig session = new SessionConfig();

    /**
     * This starts as "" rather than null, so getToken never returns null.
     */
    private static volatile String sToken = "";
    private static volatile String sAAID;

    private Config() {
    }

    /**
     * @return the token given to {@link Repro#setup}, empty before it.
     */
    public static String getToken() {
        return sToken;
    }

    static void setToken(String token) {
        // A null token is stored as "".
        sToken = token == null ? "" : token;
    }

    /**
     * The SDK surface in this project sets no user ID, so there is none to send.
     */
    public static String getUserID() {
        // This always returns null; callers must accept a missing user ID.
        return null;
    }

    public static String getSessionID() {
        return session.getSessionId();
    }

    public static String getAAID() {
        return sAAID;
    }

    public static void setAAID(String aaid) {
        sAAID = aaid;
    }

    /**
     * This is null until a push registration ID was saved. It needs Utils.getApplication to be
     * set.
     */
    public static String getPushRegistrationID() {
        return Utils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PUSH_REGISTRATION_ID, null);
    }

    static void setPushRegistrationID(String pushRegistrationID) {
        // apply writes to disk asynchronously. The new value is readable in this process at once.
        Utils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PUSH_REGISTRATION_ID, pushRegistrationID).apply();
    }

    /**
     * The servers' URLs, all under the base URL of the manifest meta-data. They are read on each
     * call, so a changed setting takes effect on the next request.
     */
    public static final class Env {

        private Env() {
        }

        /**
         * @return the base URL without a trailing slash, empty if the manifest sets none.
         */
        private String getBaseUrl() {
            Bundle metaData = Utils.getMetaData();
            String url = metaData == null ? null : metaData.getString(METADATA_KEY_SERVER_BASE_URL);
            return url == null ? "" : url.replaceFirst("/+$", "");
        }

        /** Where the event uploader posts event chunks. */
        public String getEventUploadUrl() {
            return getBaseUrl() + "/v1/events";
        }

        /** Where the message list is fetched from. */
        public String getMessageListApiUrl() {
            return getBaseUrl() + "/v1/in_app_messages";
        }

        /** Where the markup of HTML messages is fetched from. */
        public String getHtmlMessageApiUrl() {
            return getBaseUrl() + "/v1/html_messages";
        }

        /** Where Silver Egg recommendations for HTML messages are fetched from. */
        public String getSilverEggRecommendApiUrl() {
            return getBaseUrl() + "/silver_egg/recommend";
        }

        /** Where taps on Silver Egg recommendations are forwarded to. */
        public String getSilverEggForwarderApiUrl() {
            return getBaseUrl() + "/silver_egg/forward";
        }
    }

    /**
     * The ID of the current session; a new one is set on each move to the foreground.
     */
    public static final class SessionConfig {

        /**
         * This field is volatile so a new session ID set on one thread is seen by the others. It
         * is null until the first ID is set.
         */
        private volatile String mSessionId;

        private SessionConfig() {
        }

        public String getSessionId() {
            return mSessionId;
        }

        public void setSessionId(String sessionId) {
            mSessionId = sessionId;
        }
    }
}
