package io.repro.android;

import android.content.Context;

/**
 * The end user's choice to take part in tracking, kept across launches. Users are opted in until
 * the choice is set to false.
 */
public final class OptInStatus {

    private static final String PREFS = "io.repro.android.OptInStatus";
    private static final String KEY_OPTED_IN = "opted_in";

    private OptInStatus() {
    }

    public static boolean isOptedIn() {
        Context context = Utils.getApplication();
        // Before setup there is no application, so the user counts as opted in. A missing key also
        // reads as opted in.
        return context == null || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OPTED_IN, true);
    }

    static void setOptedIn(boolean optedIn) {
        // Needs setup to have run. apply() writes to disk in the background.
        Utils.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_OPTED_IN, optedIn).apply();
    }
}
