package io.repro.android.message.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the events tracked under each name since the session started, for occurrence triggers.
 */
public final class OccurrenceTriggerCounter {

    /**
     * Guarded by the class lock. The counts last until reset is called.
     */
    private static final Map<String, Integer> sCounts = new HashMap<>();

    private OccurrenceTriggerCounter() {
    }

    /**
     * @return the count of the name, this event included.
     */
    public static synchronized int increment(String eventName) {
        Integer count = sCounts.get(eventName);
        // The first event of a name counts 1, and the third counts 3.
        int next = count == null ? 1 : count + 1;
        sCounts.put(eventName, next);
        return next;
    }

    public static synchronized void reset() {
        sCounts.clear();
    }
}
