package io.repro.android;

/**
 * Reports a state that should never happen. The SDK must not crash its host app, so a failed
 * assertion is logged as an error and the caller goes on with its own fallback.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * This never throws. The caller must still handle the failed case itself.
     */
    public static void assertFailed(String message) {
        Log.e("Assertion failed: " + message);
    }

    public static void assertFailed(String message, Throwable t) {
        Log.e("Assertion failed: " + message, t);
    }
}
