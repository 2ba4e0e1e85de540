package io.repro.android.tracking;

import io.repro.android.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the properties of the ten standard events. Each standard value is kept under its
 * standard key ("content_id", "value", ...); a key that is absent stands for a property that was
 * never set. "value" holds a Double, "num_items" an Integer, every other key a String.
 */
public abstract class StandardEventProperties implements Cloneable {
    /**
     * Package-private so that fromJson and the WebView converter fill it directly. A value of any
     * other type than the class comment names would make getDouble or getInt throw
     * ClassCastException.
     */
    Map<String, Object> mValues = new HashMap<>();
    /**
     * Stays null until extras are read or set.
     */
    Map<String, Object> mExtras;

    /**
     * Returns the keys of the standard properties of this event. An extras entry with one of
     * these names is dropped by the tracker.
     */
    public abstract String[] getStandardKeys();

    /**
     * Returns the free-form properties that go with the standard ones, or null when none were set.
     */
    public Map<String, Object> getExtras() {
        // Returns the map itself, not a copy.
        return mExtras;
    }

    boolean isSet(String key) {
        return mValues.containsKey(key);
    }

    String getString(String key) {
        return (String) mValues.get(key);
    }

    double getDouble(String key) {
        Object value = mValues.get(key);
        // Gives 0 both when the key is absent and when it is unset; callers tell them apart with
        // isSet.
        return value == null ? 0 : (Double) value;
    }

    int getInt(String key) {
        Object value = mValues.get(key);
        return value == null ? 0 : (Integer) value;
    }

    /**
     * Copies the standard values and the extras, so later changes to one copy leave the other as
     * it was.
     */
    @Override
    public StandardEventProperties clone() {
        try {
            StandardEventProperties copy = (StandardEventProperties) super.clone();
            // The maps are new, but their values are shared with the original.
            copy.mValues = new HashMap<>(mValues);
            copy.mExtras = mExtras == null ? null : new HashMap<>(mExtras);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the standard keys and "extras" of a properties object sent by an HTML in-app message.
     * A null object gives empty properties. A value that does not fit its key's type (a
     * non-numeric "value", a non-integer "num_items", a JSON null) leaves that property unset.
     */
    static <T extends StandardEventProperties> T fromJson(T properties, JSONObject json) {
        if (json == null) return properties;
        for (String key : properties.getStandardKeys()) {
            // Skipping JSON null keeps null out of mValues, so isSet and the getters agree.
            if (!json.has(key) || json.isNull(key)) continue;
            if ("value".equals(key)) {
                // optDouble also parses numeric strings, so "12.5" gives 12.5. It gives NaN for
                // text such as "abc".
                double value = json.optDouble(key);
                if (!Double.isNaN(value)) properties.mValues.put(key, value);
            } else if ("num_items".equals(key)) {
                // Integer.MIN_VALUE marks "not an int", so an actual num_items of
                // Integer.MIN_VALUE is also left unset.
                int value = json.optInt(key, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) properties.mValues.put(key, value);
            } else {
                // optString turns a number or boolean into its text, so 5 is stored as "5".
                properties.mValues.put(key, json.optString(key));
            }
        }
        JSONObject extras = json.optJSONObject("extras");
        // An "extras" that is not a JSON object is ignored, and mExtras stays null.
        if (extras != null) properties.mExtras = JSONUtils.toMap(extras);
        return properties;
    }
}
