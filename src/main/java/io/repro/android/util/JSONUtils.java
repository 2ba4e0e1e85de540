package io.repro.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON into plain Java collections.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * Parses a JSON object text into a map; see {@link #toMap(JSONObject)}.
     *
     * @return the map, or null when the text is not a JSON object.
     */
    public static Map<String, Object> toMap(String json) {
        // Malformed and null text both end in null here, so callers must check the result.
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Converts a JSON object into a map. Nested objects become maps, arrays become lists and JSON
     * null becomes null; strings, numbers and booleans stay as they are.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        // A HashMap keeps no key order, so the order of the JSON object is lost.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.opt(key)));
        }
        return map;
    }

    /**
     * Converts one JSON value, recursing into objects and arrays so every level comes out as plain
     * collections.
     */
    private static Object toJava(Object value) {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // opt returns JSONObject.NULL for a JSON null, which the recursive call turns into
                // null; for example, [1,null] gives [1, null].
                list.add(toJava(array.opt(i)));
            }
            return list;
        }
        return value;
    }
}
