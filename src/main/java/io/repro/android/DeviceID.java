package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The ID of this installation: a random UUID made on first use and kept across launches.
 */
public final class DeviceID {

    private static final String PREFS = "io.repro.android.DeviceID";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceID() {
    }

    /**
     * @return the device ID, or null before {@link Repro#setup} has given the SDK its application.
     */
    public static synchronized String get() {
        Context context = Utils.getApplication();
        // Without an application there are no preferences to keep the ID in.
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes asynchronously. Later calls in this process already see the new ID.
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
