package io.repro.android;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows, from the activity lifecycle that {@link Repro#setup} registers, which activity is in
 * front and whether any of the app's activities is visible.
 */
final class TaskManager {

    private static final Object sLock = new Object();
    /**
     * Weak keys, so a destroyed activity is not held here if its stop was never reported.
     */
    private static final Set<Activity> sStartedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private static WeakReference<Activity> sResumedActivity = new WeakReference<>(null);

    private TaskManager() {
    }

    static void activityStarted(Activity activity) {
        synchronized (sLock) {
            sStartedActivities.add(activity);
        }
    }

    static void activityResumed(Activity activity) {
        synchronized (sLock) {
            sResumedActivity = new WeakReference<>(activity);
        }
    }

    static void activityPaused(Activity activity) {
        synchronized (sLock) {
            // Cleared only when the paused activity is the one on record, so a resume of another
            // activity is kept.
            if (sResumedActivity.get() == activity) {
                sResumedActivity = new WeakReference<>(null);
            }
        }
    }

    static void activityStopped(Activity activity) {
        synchronized (sLock) {
            sStartedActivities.remove(activity);
        }
    }

    /**
     * @return the resumed activity, or null when none is in front.
     */
    static Activity currentVisibleActivity() {
        synchronized (sLock) {
            return sResumedActivity.get();
        }
    }

    /**
     * @return true while at least one of the app's activities is started.
     */
    static boolean isCurrentTaskVisible() {
        synchronized (sLock) {
            // This checks started, not resumed, activities. When one activity replaces another,
            // the new one starts before the old one stops, so the set does not empty in between.
            return !sStartedActivities.isEmpty();
        }
    }
}
