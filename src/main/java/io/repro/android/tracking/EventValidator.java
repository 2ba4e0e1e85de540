package io.repro.android.tracking;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks an event before the tracker records it. When a check fails, the validate method returns
 * false and {@link #getErrorMessage()} tells why; the tracker then only logs that message.
 * <p>
 * Every event needs a name of 1 to 191 characters. A custom event's name must not start with the
 * prefix reserved for the SDK's own events. Property and extras names must not be empty, and
 * their values must be a string, a boolean, a finite number or null: nested objects, lists and
 * other types are refused. A standard event also needs every required property set to a
 * non-null value.
 */
public final class EventValidator {
    /**
     * This prefix is checked only for custom events; standard event names never go through it.
     */
    private static final String RESERVED_PREFIX = "___repro___";
    /**
     * String.length counts UTF-16 units, so a character outside the Basic Multilingual Plane
     * counts as two.
     */
    private static final int MAX_NAME_LENGTH = 191;

    private final String mName;
    private final Map<String, Object> mProperties;
    private final Map<String, Object> mExtras;
    /**
     * Starts empty, so a standard event requires nothing until setRequiredPropertyName is called.
     */
    private String[] mRequiredPropertyNames = new String[0];
    private String mErrorMessage;

    /**
     * @param name       the event name, as it will be recorded.
     * @param properties the properties, or null for none.
     * @param extras     the extras of a standard event, or null for none.
     */
    public EventValidator(String name, Map<String, Object> properties, Map<String, Object> extras) {
        mName = name;
        mProperties = properties;
        mExtras = extras;
    }

    /**
     * Sets the properties that {@link #validateStandardEvent()} requires.
     */
    public void setRequiredPropertyName(String... names) {
        // The array is kept as given, and each call replaces the earlier list. A call with no
        // names clears it.
        mRequiredPropertyNames = names;
    }

    public boolean validateCustomEvent() {
        if (!validateName()) return false;
        if (mName.startsWith(RESERVED_PREFIX)) {
            return fail("Invalid event name \"" + mName + "\": names starting with \"" + RESERVED_PREFIX + "\" are reserved.");
        }
        return validateProperties("property", mProperties);
    }

    public boolean validateStandardEvent() {
        if (!validateName()) return false;
        for (String required : mRequiredPropertyNames) {
            // A key mapped to null counts as missing, the same as an absent key.
            if (mProperties == null || mProperties.get(required) == null) {
                return fail("Event \"" + mName + "\" requires the property \"" + required + "\".");
            }
        }
        // Properties are checked before extras, and only the first failure is reported.
        return validateProperties("property", mProperties) && validateProperties("extras", mExtras);
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    private boolean validateName() {
        if (mName == null || mName.isEmpty()) {
            return fail("Invalid event name: it must not be null or empty.");
        }
        if (mName.length() > MAX_NAME_LENGTH) {
            return fail("Invalid event name \"" + mName + "\": it is longer than " + MAX_NAME_LENGTH + " characters.");
        }
        return true;
    }

    private boolean validateProperties(String kind, Map<String, Object> properties) {
        if (properties == null) return true;
        // Checking stops at the first bad entry. With a HashMap, which entry gets reported depends
        // on iteration order.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || key.isEmpty()) {
                return fail("Invalid " + kind + " name of event \"" + mName + "\": it must not be null or empty.");
            }
            // JSONObject.NULL is let through with Java null because maps read from JSON hold it
            // for null values.
            boolean valid = value == null || value == JSONObject.NULL || value instanceof String || value instanceof Boolean
                    || (value instanceof Number && isFinite((Number) value));
            if (!valid) {
                return fail("Invalid " + kind + " \"" + key + "\" of event \"" + mName + "\": " + value
                        + " is not a string, a boolean, a finite number or null.");
            }
        }
        return true;
    }

    private static boolean isFinite(Number number) {
        // Only Double and Float can hold NaN or infinity. Any other Number passes, so
        // Long.MAX_VALUE is valid and 1.0 / 0 is not.
        return !(number instanceof Double || number instanceof Float) || Double.isFinite(number.doubleValue());
    }

    /**
     * Always returns false so callers can write "return fail(...)". Each call overwrites the
     * earlier message.
     */
    private boolean fail(String message) {
        mErrorMessage = message;
        return false;
    }
}
