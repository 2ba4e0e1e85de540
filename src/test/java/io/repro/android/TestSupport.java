package io.repro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Helpers the io.repro tests share. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric gives each test a new application but keeps the SDK's static state, so a
     * session or started activities that an earlier test left are dropped here, as a new process
     * would.
     */
    static void resetSdkState() throws Exception {
        // The fields are private, so reflection sets them. sState goes back to INACTIVE and
        // sCurrentSessionDir to null, which keeps new events in Tracker.sTmpEvents.
        for (String name : new String[] {"sState", "sCurrentSessionDir"}) {
            java.lang.reflect.Field field = Session.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("sState") ? Session.State.INACTIVE : null);
        }
        Tracker.clearTmpEvents();
        // The set is cleared in place, because the field keeps the instance the SDK already holds.
        java.lang.reflect.Field started = TaskManager.class.getDeclaredField("sStartedActivities");
        started.setAccessible(true);
        ((java.util.Set<?>) started.get(null)).clear();
    }

    /** Sets manifest meta-data of the app under test, as an app would in its manifest. */
    static void putMetaData(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info =
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The package info may carry no meta-data Bundle yet, and putString needs one.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** Waits up to 30 s for the condition, which the SDK's own threads make true. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only between polls, so a slow condition can run past 30 s. The
        // 20 ms sleep keeps the loop from spinning.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
