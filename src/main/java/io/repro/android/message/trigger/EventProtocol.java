package io.repro.android.message.trigger;

import java.util.Map;

import org.json.JSONObject;

/**
 * A tracked event as the event files and the in-app message triggers see it.
 */
public interface EventProtocol {

    /**
     * Event.toJson writes name() as the type, so renaming a constant changes the uploaded value.
     */
    enum EventType {
        EventTypeCustom,
        EventTypeStandard,
        EventTypeInternalFirstLaunch,
        EventTypeInternalMoveToForeground,
        EventTypeInternalMoveToBackground,
        EventTypeInternalOpenPushNotification,
        EventTypeInternalSetUserProfile,
        EventTypeInternalShowInAppMessage,
        EventTypeInternalClickInAppMessageButton,
        EventTypeInternalRemoteConfigActivated
    }

    String getName();

    EventType getEventType();

    /** Never null: an event without properties has an empty map. */
    Map<String, Object> getProperties();

    /** Null when the event has no extras. */
    Map<String, Object> getExtras();

    /** How many times an event of this name was tracked in this session, this one included. */
    int getTrackedCount();

    /** When the event happened, in ISO 8601. */
    String getTimeStamp();

    JSONObject toJson();
}
