/*
 * Gives apps one static entry point to the SDK. setup must run first: it stores the application
 * that OptInStatus and Utils read, sets the token, registers LifecycleCallbacks so activity starts
 * and stops reach TaskManager and Mediator, and records whether this is the first launch. Every
 * tracking and profile call first checks the end user's opt-in and then hands its values to
 * Tracker; profile setters become set-user-profile events of key, type and value. Session reads
 * the two static flags later, when it activates.
 */
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's public calls: setup, events, user profiles, push and web views.
 */
public final class Repro {

    /**
     * Gets the URLs that in-app messages open and that match the manifest's OpenUrlFilter.
     */
    public interface OpenUrlCallback {
        void onOpened(Uri uri);
    }

    /**
     * Preferences file and key that remember, across launches, that the first launch was already
     * tracked.
     */
    private static final String PREFS = "io.repro.android.Repro";
    private static final String KEY_FIRST_LAUNCH_TRACKED = "first_launch_tracked";

    /**
     * Volatile because they are set on the caller's thread and read elsewhere, such as in
     * Session.activate and its message-list callback.
     */
    private static volatile boolean sInAppMessagesOnForegroundTransitionDisabled = false;
    private static volatile boolean sIsFirstLaunch = false;

    private Repro() {
    }

    /**
     * Starts the SDK; call it once from Application.onCreate. From then on the app's activities
     * start and stop sessions, and the events are uploaded.
     *
     * @param application the app
     * @param token       the app's Repro token
     */
    public static void setup(Application application, String token) {
        // Must come first: OptInStatus.isOptedIn and Utils.getSDKDir read this application, and
        // isOptedIn treats a missing application as opted in.
        Utils.setApplication(application);
        Config.setToken(token);
        // Only activities started after this registration are reported, which is why setup belongs
        // in Application.onCreate.
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        UniversalLinkVolatileStorage.getInstance().loadUniversalLinkUrlFilterFromManifest();
        LegacyFileSorter.sortLegacyFiles();

        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install gives true: the first launch is tracked
        // and the key is written, and the next process reads true and gets false. sIsFirstLaunch
        // keeps its value for the whole process, and Session passes it to the message-list
        // fetcher.
        sIsFirstLaunch = !prefs.getBoolean(KEY_FIRST_LAUNCH_TRACKED, false);
        if (sIsFirstLaunch) {
            Tracker.trackFirstLaunch();
            prefs.edit().putBoolean(KEY_FIRST_LAUNCH_TRACKED, true).apply();
        }
    }

    /**
     * False until setup has run.
     */
    static boolean isFirstLaunch() {
        return sIsFirstLaunch;
    }

    /**
     * Keeps in-app messages from showing on the app's move to the foreground.
     */
    public static void disableInAppMessagesOnForegroundTransition() {
        // Nothing resets this flag for the rest of the process; Session checks it before offering
        // the tracked move to the foreground to newly fetched messages.
        sInAppMessagesOnForegroundTransitionDisabled = true;
    }

    static boolean isInAppMessagesOnForegroundTransitionDisabled() {
        return sInAppMessagesOnForegroundTransitionDisabled;
    }

    public static String getDeviceID() {
        return DeviceID.get();
    }

    /**
     * Lets the pages of the web view track events and set user profiles through repro:// URLs;
     * the web view's current client still gets every other callback.
     */
    public static void startWebViewTracking(WebView webView) {
        // WebView.getWebViewClient exists only from API 26 (Android O), so on older devices the
        // tracker wraps no previous client and the one set before is replaced.
        webView.setWebViewClient(new WebViewTracker(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? webView.getWebViewClient() : null));
    }

    // - push notification

    /**
     * Gets the push token from Firebase and registers it.
     */
    public static void enablePushNotification() {
        // The callback feeds the token from PushNotification into setPushRegistrationID, so both
        // ways of registering store it the same way.
        PushNotification.getPushRegistrationId(new PushNotification.Callback() {
            @Override
            public void didRegistered(String token) {
                setPushRegistrationID(token);
            }
        });
    }

    /**
     * Registers the push token; it is sent with the event uploads.
     */
    public static void setPushRegistrationID(String pushRegistrationID) {
        // Stored in Config; EventChunkUploader sends it as push_registration_id with each chunk,
        // or JSON null while unset.
        Config.setPushRegistrationID(pushRegistrationID);
        Log.i("Push registration ID is set: " + pushRegistrationID);
    }

    // - events

    private static boolean isTrackingAllowed() {
        // OptInStatus defaults to opted in, also before setup, so only an explicit opt-out
        // silences the calls; every public track and profile method checks this before building
        // any property wrapper.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignored: end user opted out.");
            return false;
        }
        return true;
    }

    public static void track(String eventName) {
        if (isTrackingAllowed()) Tracker.track(eventName);
    }

    public static void track(String eventName, Map<String, Object> properties) {
        if (isTrackingAllowed()) Tracker.track(eventName, properties);
    }

    public static void trackViewContent(String contentId, ViewContentProperties properties) {
        if (isTrackingAllowed()) Tracker.trackViewContent(new StringProperty(contentId), properties);
    }

    public static void trackSearch(SearchProperties properties) {
        if (isTrackingAllowed()) Tracker.trackSearch(properties);
    }

    public static void trackAddToCart(String contentId, AddToCartProperties properties) {
        if (isTrackingAllowed()) Tracker.trackAddToCart(new StringProperty(contentId), properties);
    }

    public static void trackAddToWishlist(AddToWishlistProperties properties) {
        if (isTrackingAllowed()) Tracker.trackAddToWishlist(properties);
    }

    public static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        if (isTrackingAllowed()) Tracker.trackInitiateCheckout(properties);
    }

    public static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        if (isTrackingAllowed()) Tracker.trackAddPaymentInfo(properties);
    }

    public static void trackPurchase(String contentId, double value, String currency, PurchaseProperties properties) {
        if (isTrackingAllowed()) {
            Tracker.trackPurchase(new StringProperty(contentId), new DoubleProperty(value),
                    new StringProperty(currency), properties);
        }
    }

    public static void trackShare(ShareProperties properties) {
        if (isTrackingAllowed()) Tracker.trackShare(properties);
    }

    public static void trackLead(LeadProperties properties) {
        if (isTrackingAllowed()) Tracker.trackLead(properties);
    }

    public static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        if (isTrackingAllowed()) Tracker.trackCompleteRegistration(properties);
    }

    // - user profiles

    public static void setUserEmailAddress(String emailAddress) {
        // Built-in profile fields use keys with the ___repro___ prefix, and each setter pairs its
        // key with one of the type strings string, int, decimal or date.
        setUserProfile("___repro___email_address", "string", emailAddress);
    }

    public static void setUserAge(int age) {
        // The int is boxed, so the primitive setters can never hit the null check in
        // setUserProfile.
        setUserProfile("___repro___age", "int", age);
    }

    /** The gender is sent as its ISO/IEC 5218 code. */
    public static void setUserGender(UserProfileGender gender) {
        // A null gender becomes a null value, which setUserProfile logs as an error and drops.
        setUserProfile("___repro___gender", "int", gender == null ? null : gender.getValue());
    }

    /** The prefecture is sent as its JIS X 0401 code. */
    public static void setUserResidencePrefecture(UserProfilePrefecture prefecture) {
        setUserProfile("___repro___residence_prefecture", "int", prefecture == null ? null : prefecture.getValue());
    }

    public static void setUserDateOfBirth(Date dateOfBirth) {
        setUserProfile("___repro___date_of_birth", "date", dateOfBirth);
    }

    public static void setStringUserProfile(String key, String value) {
        setUserProfile(key, "string", value);
    }

    public static void setIntUserProfile(String key, int value) {
        setUserProfile(key, "int", value);
    }

    public static void setDoubleUserProfile(String key, double value) {
        setUserProfile(key, "decimal", value);
    }

    public static void setDateUserProfile(String key, Date value) {
        setUserProfile(key, "date", value);
    }

    /**
     * Tracks the profile as a set-user-profile event of key, type and value, which user-profile
     * triggers of in-app messages read.
     */
    private static void setUserProfile(String key, String type, Object value) {
        // The opt-out check runs before validation, so an opted-out user's calls are dropped
        // silently even with a bad key.
        if (!isTrackingAllowed()) {
            return;
        }
        // For example setStringUserProfile("", "x") or setUserDateOfBirth(null) logs an error and
        // tracks nothing.
        if (key == null || key.isEmpty() || value == null) {
            Log.e("User profile key and value must not be null or empty: key=" + key + " value=" + value);
            return;
        }
        // The event's properties hold exactly the three entries key, type and value; value stays
        // the caller's object, e.g. a Date or an Integer.
        Map<String, Object> properties = new HashMap<>();
        properties.put("key", key);
        properties.put("type", type);
        properties.put("value", value);
        Tracker.trackInternalEventSetUserProfile(properties, false);
    }

    /**
     * Feeds the app's activity lifecycle to the session handling and the visibility checks.
     */
    private static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Creation, state saving and destruction leave sessions and visibility untouched, so these
         * callbacks are empty.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // TaskManager is updated before Mediator in each callback, so by the time Mediator
            // runs, TaskManager already counts this activity as started.
            TaskManager.activityStarted(activity);
            Mediator.activityStarted(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            TaskManager.activityResumed(activity);
            Mediator.activityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // TaskManager clears its resumed activity only if it is this one, so a pause reported
            // after another activity has resumed keeps the newer one.
            TaskManager.activityPaused(activity);
            Mediator.activityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stopping removes the activity from the started set; once the set is empty,
            // TaskManager reports the app as not visible. Example: A stops after B starts, the set
            // still holds B, so the app stays visible.
            TaskManager.activityStopped(activity);
            Mediator.activityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
