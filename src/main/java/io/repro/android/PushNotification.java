/*
 * Tracks when push notifications are opened and obtains the device's push registration token. An
 * opened notification ID is sent to Tracker at once when the session is active. Otherwise it is
 * saved to the default SharedPreferences through PersistentStore with its open time, and
 * trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved later replays the saved entries
 * with those times and clears the store. An in-memory list and the saved entries together keep an
 * ID from being tracked twice. The token comes from FirebaseMessaging when its getToken() exists,
 * else from FirebaseInstanceId, and reaches the caller's Callback asynchronously.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class PushNotification {

    /**
     * Guards sAlreadyTrackedNotificationIDs. It is separate from the class-level monitor that the
     * synchronized static methods hold, so the small helpers below can be called from inside those
     * methods or on their own.
     */
    static final Object sAlreadyTrackedNotificationIDsLock = new Object();
    /**
     * IDs already sent to Tracker during this process. It is checked before tracking so that a
     * repeated open of the same notification is dropped, and it lives only in memory until
     * clearAlreadyTrackedNotificationIDs empties it.
     */
    static ArrayList<String> sAlreadyTrackedNotificationIDs = new ArrayList<>();

    static {
        // Runs once when the class loads, so entries written under the v1 key base are deleted
        // before any v2 read or write in this class.
        PersistentStore.removeV1PersistentStore();
    }

    private static void addAlreadyTrackedNotificationID(String notificationID) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.add(notificationID);
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Up to API 23 there is no NotificationManager.areNotificationsEnabled(), so the app-op
        // state is read through reflection instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            int opPostNotificationValue = 0;

            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod =
                    appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so the object passed to get() is
                // ignored.
                opPostNotificationValue = (int) opPostNotificationField.get(Integer.class);
                // checkOpNoThrow returns 0 (AppOpsManager.MODE_ALLOWED) when posting is permitted.
                // Any other mode counts as disabled.
                return ((int) checkOpNoThrowMethod.invoke(appOps, opPostNotificationValue, uid, pkg) == 0);
            } catch (Throwable e) {
            }
            // Reached only if the reflective lookup or call threw, and in that case notifications
            // are reported as enabled.
            return true;
        } else {
            final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
    }

    public static void clearAlreadyTrackedNotificationIDs() {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            sAlreadyTrackedNotificationIDs.clear();
        }
    }

    /**
     * Receives the push token once the Firebase task finishes successfully.
     */
    public interface Callback {
        /**
         * Called from the Firebase task's completion listener, not on the caller's stack. It is
         * never called when token retrieval fails.
         */
        void didRegistered(String token);
    }


    @SuppressWarnings({"ConstantConditions", "RedundantSuppression"})
    public static void getPushRegistrationId(final Callback callback) {

        // Check FirebaseMessaging & FirebaseInstanceId (FCM) library existence. If exists, run otherwise return.
        // getInstanceId() is deprecated in newer FCM, therefore check FirebaseMessaging first.
        if (isFirebaseMessagingAvailableAndHasGetToken()) {
            Log.d("FirebaseMessaging found");
            getPushRegistrationId_UsingFirebaseMessaging(callback);
        } else if (isFirebaseInstanceIdAvailable()) {
            Log.d("FirebaseInstanceId found");
            getPushRegistrationId_UsingFirebaseInstanceId(callback);
        } else {
            Log.w("FirebaseMessaging & FirebaseInstanceId libraries both not found");
        }
    }

    // - private

    private static boolean isFirebaseInstanceIdAvailable() {
        try {
            // This dead throw lets the try body declare ClassNotFoundException, which Java
            // requires before a catch clause for that checked exception is accepted.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // noinspection unused
            Object probe = (java.util.concurrent.Callable<FirebaseInstanceId>) FirebaseInstanceId::getInstance;
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void getPushRegistrationId_UsingFirebaseInstanceId(final Callback callback) {
        final Task<InstanceIdResult> task;
        try {
            final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            // A null instance ends the request without calling back.
            if (instance == null) {
                Log.w("FirebaseInstanceId Instance is null.");
                return;
            }

            task = instance.getInstanceId();
        } catch (NoSuchMethodError ignore) {
            // Older Firebase libraries lack getInstanceId(); treat as unavailable.
            Log.w("Method getInstanceId() not found. Using older versions of 'FirebaseInstanceId'?");
            return;
        }

        // The listener runs after the async task finishes. Only a successful task with a non-null
        // result reaches callback.didRegistered. Failure or a null result is just logged.
        task.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    InstanceIdResult result = task.getResult();
                    if (result != null) {
                        String token = result.getToken();
                        Log.v("Successfully acquired push token with FirebaseInstanceId library link legacy method");
                        callback.didRegistered(token);
                    } else {
                        Log.e("InstanceIdResult is null");
                    }
                } else {
                    Log.e("getInstanceId failed", task.getException());
                }
            }
        });
    }

    /**
     * Reading INSTANCE_ID_SCOPE forces FirebaseMessaging to load. getMethod throws if there is no
     * public no-argument getToken(). Either failure is caught and reported as false.
     */
    private static boolean isFirebaseMessagingAvailableAndHasGetToken() {
        try {
            // noinspection unused
            String scope = FirebaseMessaging.INSTANCE_ID_SCOPE;
            Method getTokenMethod = FirebaseMessaging.class.getMethod("getToken");
            // Evaluates to true whenever the lookup above did not throw.
            return getTokenMethod != null;
        } catch (Throwable e) {
            // FirebaseMessaging or its getToken() is not available
        }
        return false;
    }

    private static void getPushRegistrationId_UsingFirebaseMessaging(final Callback callback) {
        final Task<String> task;
        try {
            // Same dead throw as in isFirebaseInstanceIdAvailable, so the ClassNotFoundException
            // catch below is accepted.
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // noinspection unused
            String scope = FirebaseMessaging.INSTANCE_ID_SCOPE;

            // Prepare reflection objects
            Method getInstanceMethod = FirebaseMessaging.class.getMethod("getInstance");
            Method getTokenMethod = FirebaseMessaging.class.getMethod("getToken");

            // Call msgService.getInstance()
            final Object msgService = getInstanceMethod.invoke(null);
            if (msgService == null) {
                Log.w("FirebaseMessaging.getInstance() was null when accessing via reflection.");
                return;
            }

            // Call msgService.getToken()
            final Object tokenTaskObject = getTokenMethod.invoke(msgService);
            // A non-Task return, including null, stops here rather than failing on the cast below.
            if (!(tokenTaskObject instanceof Task)) {
                Log.w("FirebaseMessaging.getInstance().getToken() was not Task<String> when accessing via reflection.");
                return;
            }
            //noinspection unchecked
            task = (Task<String>) tokenTaskObject;
        } catch (ClassNotFoundException e) {
            // com.google.firebase.messaging is not found at runtime
            Log.w("com.google.firebase.messaging.FirebaseMessaging not found at runtime");
            return;
        } catch (NoSuchMethodException e) {
            Log.w("Method not found on FirebaseMessaging reflection: " + e);
            return;
        } catch (IllegalAccessException e) {
            Log.w("IllegalAccessException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (IllegalArgumentException e) {
            Log.w("IllegalArgumentException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (InvocationTargetException e) {
            Log.w("InvocationTargetException while accessing FirebaseMessaging via reflection: " + e);
            return;
        } catch (Throwable e) {
            // Any failures
            Log.w("Throwable catched while accessing FirebaseMessaging via reflection: " + e);
            return;
        }

        task.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String result = task.getResult();
                    // Every early return above happens before the listener is attached, so no
                    // callback is made on those paths.
                    if (result != null && String.class.isInstance(result)) {
                        String token = result;
                        Log.v("Successfully acquired push token with FirebaseMessaging reflection method");
                        callback.didRegistered(token);
                    } else {
                        Log.e("FirebaseMessaging.getInstance().getToken() result is null or not a string type");
                    }
                } else {
                    Log.e("FirebaseMessaging.getInstance().getToken() task failed: " + task.getException());
                }
            }
        });
    }


    /**
     * The method is synchronized on the class, as is the replay method. A check-then-record here
     * therefore cannot interleave with a replay that is adding IDs or clearing the store.
     */
    public static synchronized void trackNotificationOpened(Context context, String pushNotificationId) {
        if (context == null) {
            Assert.assertFailed("Failed to track notification: Context is null");
            return;
        }

        if (pushNotificationId == null || pushNotificationId.equals("")) {
            Log.w("Notification ID cannot be null or empty");
            return;
        }

        // Skips an ID that is either waiting in the store or already sent in this process. Without
        // both checks, opening the same notification twice would be tracked twice.
        if ((PersistentStore.contains(context, pushNotificationId)) ||
            isAlreadyTrackedNotificationID(pushNotificationId)) {
            return;
        }

        // While a session is active the open is reported now and remembered in memory. Otherwise
        // it is saved with the current time so it can be replayed once tracking is possible.
        if (Session.getState() == Session.State.ACTIVE) {
            Tracker.trackOpenPushNotification(pushNotificationId);
            addAlreadyTrackedNotificationID(pushNotificationId);
        } else {
            Date trackedAt = new Date();
            PersistentStore.add(context, new PersistentPushNotification(pushNotificationId, trackedAt));
        }
    }

    /**
     * Replays each saved open with its saved time, remembers the ID in memory, then wipes the
     * store. This order keeps a later trackNotificationOpened for the same ID from passing both
     * duplicate checks.
     */
    public static synchronized void trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved() {
        Application context = Utils.getApplication();
        if (context == null) {
            Log.v("PushNotification: failed to get context");
            return;
        }

        // load returns an empty list on any failure, in which case nothing is tracked and clear
        // still runs.
        ArrayList<PersistentPushNotification> all = PersistentStore.load(context);
        for (PersistentPushNotification elem: all) {
            String pushNotificationId = elem.getPushNotificationId();
            Date trackedAt = elem.getTrackedAt();
            // load already drops entries with an empty ID or an unparseable date, so this check is
            // a second guard on the returned objects.
            if (pushNotificationId == null || pushNotificationId.isEmpty() || trackedAt == null) {
                Log.v("PushNotification: value is null or empty.");
                continue;
            }
            Tracker.trackOpenPushNotification(pushNotificationId, trackedAt);
            addAlreadyTrackedNotificationID(pushNotificationId);
        }

        PersistentStore.clear(context);
    }

    private static boolean isAlreadyTrackedNotificationID(String pushNotificationId) {
        synchronized (sAlreadyTrackedNotificationIDsLock) {
            return sAlreadyTrackedNotificationIDs.contains(pushNotificationId);
        }
    }

    /**
     * Stores entries in default SharedPreferences as a count key plus indexed keys. With count 2
     * under the v2 base, the keys are "<base>.count", "<base>[0].id", "<base>[0].tracked_at",
     * "<base>[1].id" and "<base>[1].tracked_at".
     */
    @SuppressLint("CommitPrefEdits")
    public static class PersistentStore {

        private PersistentStore() { }

        private static final String OPENED_NOTIFICATION_KEY_BASE_V1 =
            "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE";
        private static final String OPENED_NOTIFICATION_KEY_BASE_V2 =
            "io.repro.android.notification.OPENED_NOTIFICATION_KEY_BASE_V2";

        /**
         * Uses the same count-and-index layout as v2 under the v1 base. Any exception, such as
         * from a missing application context, is swallowed so that class loading still succeeds.
         */
        public static void removeV1PersistentStore() {
            try {
                Context context = Utils.getApplication();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V1), 0);
                for (int i = 0; i < count; ++i) {
                    edit.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                    edit.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V1, i));
                }
                edit.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V1));
                // apply() writes asynchronously, while the v2 methods below use commit(), which
                // writes before returning.
                edit.apply();
            } catch (Exception e) {
            }
         }

        private static String countKey(String base) {
            // Locale.US keeps the %d index in ASCII digits whatever the device locale, so the keys
            // written and read always match.
            return String.format(Locale.US, "%s.count", base);
        }

        private static String idKey(String base, int i) {
            return String.format(Locale.US, "%s[%d].id", base, i);
        }

        private static String trackedAtKey(String base, int i) {
            return String.format(Locale.US, "%s[%d].tracked_at", base, i);
        }

        /**
         * Removes index 0 to count-1 and then the count itself. A later add therefore starts again
         * at index 0.
         */
        public static synchronized void clear(Context context) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();

                int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                for (int i = 0; i < count; ++i) {
                    edit.remove(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                    edit.remove(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i));
                }
                edit.remove(countKey(OPENED_NOTIFICATION_KEY_BASE_V2));
                edit.commit();
            } catch (Exception e) {
            }
        }

        /**
         * Appends at index count and raises the count by one. For example, with a stored count of
         * 3 the entry goes under [3] and the count becomes 4. Duplicates are not checked here,
         * because callers test contains first.
         */
        public static synchronized void add(Context context, PersistentPushNotification pushNotification) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();

                int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);
                edit.putInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), count + 1);
                edit.putString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, count),
                               pushNotification.getPushNotificationId());
                edit.putString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, count),
                               Utils.formatDateInyyyyMMddHHmmssSSS(pushNotification.getTrackedAt()));
                edit.commit();
            } catch (Exception e) {
                // do nothing
            }
        }

        /**
         * Scans every stored entry through load, so the cost grows with the number of saved opens.
         * Any exception yields false.
         */
        public static synchronized boolean contains(Context context, String notificationID) {
            try {
                ArrayList<PersistentPushNotification> all = load(context);
                for (PersistentPushNotification p: all) {
                    if (notificationID.equals(p.getPushNotificationId())) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            return false;
        }

        /**
         * Entries with an empty ID, an empty time, or a time that does not parse are skipped, so
         * the result may be shorter than the stored count. On any exception, the entries collected
         * so far are returned.
         */
        public static synchronized ArrayList<PersistentPushNotification> load(Context context) {
            ArrayList<PersistentPushNotification> all = new ArrayList<>();

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int count = prefs.getInt(countKey(OPENED_NOTIFICATION_KEY_BASE_V2), 0);

                for (int i = 0; i < count; ++i) {
                    String id = prefs.getString(idKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    String s = prefs.getString(trackedAtKey(OPENED_NOTIFICATION_KEY_BASE_V2, i), "");
                    if (id.isEmpty() || s.isEmpty()) {
                        continue;
                    }

                    Date trackedAt = Utils.parseStringAsyyyyMMddHHmmssSSSFormatDate(s);
                    if (trackedAt == null) {
                        continue;
                    }

                    all.add(new PersistentPushNotification(id, trackedAt));
                }
            } catch (Exception e) {
                // do nothing
            }

            return all;
        }
    }

    /**
     * Immutable pair of a notification ID and the moment it was opened, used as the unit stored
     * and loaded by PersistentStore.
     */
    @SuppressWarnings("unused")
    public static final class PersistentPushNotification {

        private final String mPushNotificationId;
        private final Date mTrackedAt;

        public PersistentPushNotification(String pushNotificationId, Date trackedAt) {
            mPushNotificationId = pushNotificationId;
            mTrackedAt = trackedAt;
        }

        public String getPushNotificationId() {
            return mPushNotificationId;
        }

        public Date getTrackedAt() {
            return mTrackedAt;
        }
    }
}
