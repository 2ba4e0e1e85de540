/*
 * Holds one tracked event (name, type, properties, extras, metadata, timestamp and tracked count),
 * fixed when it is built and turned into JSON for event files and uploads. The builder's setters
 * only store values; build hands the builder to the private constructor, which fills in defaults
 * and wraps the maps read-only once. After that the event cannot change through its own methods,
 * and toJson and toString both derive their output from the stored fields.
 */
package io.repro.android.message.trigger;

import io.repro.android.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable tracked event, made with {@link EventBuilder}.
 */
public final class Event implements EventProtocol {

    private final String mName;
    private final EventType mType;
    private final Map<String, Object> mProperties;
    private final Map<String, Object> mExtras;
    private final JSONObject mMetadata;
    private final String mTimeStamp;
    private final int mTrackedCount;

    private Event(EventBuilder builder) {
        mName = builder.mName;
        mType = builder.mType;
        // A missing properties map becomes an empty map, which keeps the interface's promise that
        // getProperties never returns null. The wrapper is a read-only view, so later changes to
        // the builder's map still show through.
        mProperties = builder.mProperties == null
                ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(builder.mProperties);
        // Extras stay null when unset, so toJson can leave the key out entirely rather than
        // writing an empty object.
        mExtras = builder.mExtras == null ? null : Collections.unmodifiableMap(builder.mExtras);
        mMetadata = builder.mMetadata;
        // Without a timestamp, the time of build is used and formatted once here, so every later
        // toJson call reports the same tracked_at.
        mTimeStamp = Utils.formatDateInISO8601(builder.mTimestamp == null ? new Date() : builder.mTimestamp);
        // The count is 0 when setTrackedCount was never called.
        mTrackedCount = builder.mTrackedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public EventType getEventType() {
        return mType;
    }

    @Override
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    @Override
    public Map<String, Object> getExtras() {
        return mExtras;
    }

    @Override
    public int getTrackedCount() {
        return mTrackedCount;
    }

    @Override
    public String getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * The form of an event file and of an upload: name, type, properties, the extras and metadata
     * when present, tracked_at and tracked_count.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            // A null type is written as JSONObject.NULL, because org.json's put with a plain null
            // would drop the key instead of writing null.
            json.put("type", mType == null ? JSONObject.NULL : mType.name());
            // Properties are always written, as {} when the event has none.
            json.put("properties", toJson(mProperties));
            if (mExtras != null) {
                json.put("extras", toJson(mExtras));
            }
            if (mMetadata != null) {
                json.put("metadata", mMetadata);
            }
            json.put("tracked_at", mTimeStamp);
            json.put("tracked_count", mTrackedCount);
        } catch (JSONException e) {
            // NOP: only non-finite numbers are refused, and those are left out
        }
        return json;
    }

    /**
     * Dates become ISO 8601 strings; an entry org.json refuses (NaN, infinity) is left out.
     */
    private static JSONObject toJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            try {
                // For example, a Date value becomes a string such as the one in tracked_at. A NaN
                // Double makes put throw; the catch drops only that entry, and the loop keeps the
                // others.
                json.put(entry.getKey(), value instanceof Date
                        ? Utils.formatDateInISO8601((Date) value) : JSONObject.wrap(value));
            } catch (JSONException e) {
                // NOP
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Every setter returns the builder for chaining and checks nothing, so build succeeds even
     * with no name or type set.
     */
    public static final class EventBuilder {
        private String mName;
        private EventType mType;
        private Map<String, Object> mProperties;
        private Map<String, Object> mExtras;
        private JSONObject mMetadata;
        private Date mTimestamp;
        private int mTrackedCount;

        public EventBuilder setName(String name) {
            mName = name;
            return this;
        }

        public EventBuilder setType(EventType type) {
            mType = type;
            return this;
        }

        public EventBuilder setProperties(Map<String, Object> properties) {
            mProperties = properties;
            return this;
        }

        public EventBuilder setExtras(Map<String, Object> extras) {
            mExtras = extras;
            return this;
        }

        public EventBuilder setMetadata(JSONObject metadata) {
            mMetadata = metadata;
            return this;
        }

        public EventBuilder setTimestamp(Date timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public EventBuilder setTrackedCount(int trackedCount) {
            mTrackedCount = trackedCount;
            return this;
        }

        public Event build() {
            return new Event(this);
        }
    }
}
