/*
 * Turns the "trigger" object of a message's JSON into one of four concrete trigger classes and
 * ties it to the message's id. fromJson reads the type and picks a subclass, then reads the keys
 * that subclass needs. A missing key throws JSONException through getString and getLong, while an
 * unknown type or operator fails in fromString. The nested classes only fill the protected fields
 * of the TriggerProtocol abstract bases.
 */
package io.repro.android.message.trigger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the concrete trigger of an in-app message from the "trigger" object of its JSON, for
 * example {"type": "event_property", "event_name": "view", "property_name": "price",
 * "property_value": "100", "operator": "more_than_or_equal"}.
 */
public final class Trigger {

    private Trigger() {
    }

    /**
     * @throws JSONException            when a key the type needs is missing.
     * @throws IllegalArgumentException when the type or the operator is unknown.
     */
    public static TriggerProtocol fromJson(JSONObject json, String messageId) throws JSONException {
        TriggerProtocol.AbstractTrigger trigger;
        // A missing "type" reaches fromString as null rather than as an empty string.
        switch (TriggerProtocol.TriggerType.fromString(json.optString("type", null))) {
            case TriggerTypeSingleEvent:
                trigger = new SingleEvent(json.getString("event_name"));
                break;
            case TriggerTypeEventOccurrence:
                // The operator, like the type, is passed as null when absent, and
                // ComparisonOperator.fromString decides what that means.
                trigger = new EventOccurrence(json.getString("event_name"), json.getLong("occurrence"),
                        TriggerProtocol.AbstractTriggerEventOccurrence.ComparisonOperator.fromString(json.optString("operator", null)));
                break;
            case TriggerTypeEventProperty:
                trigger = new EventProperty(json.getString("event_name"), json.getString("property_name"),
                        json.getString("property_value"),
                        TriggerProtocol.AbstractTriggerEventProperty.ComparisonOperator.fromString(json.optString("operator", null)));
                break;
            // Any type that is not one of the three event types lands here and must carry both
            // "key" and "value".
            default:
                trigger = new SetUserProfile(json.getString("key"), json.getString("value"));
                break;
        }
        // Each branch above meets here, so every trigger is stamped with the message id before it
        // is returned.
        trigger.setTargetCombo(TriggerProtocol.TriggerTargetType.TriggerTargetTypeInAppMessage, messageId);
        return trigger;
    }

    /**
     * Each subclass only copies its constructor arguments into the fields it inherits.
     */
    static class SingleEvent extends TriggerProtocol.AbstractTriggerSingleEvent {
        SingleEvent(String eventName) {
            this.eventName = eventName;
        }
    }

    static class EventOccurrence extends TriggerProtocol.AbstractTriggerEventOccurrence {
        EventOccurrence(String eventName, long occurrence, ComparisonOperator operator) {
            this.eventName = eventName;
            this.occurrence = occurrence;
            this.operator = operator;
        }
    }

    static class EventProperty extends TriggerProtocol.AbstractTriggerEventProperty {
        EventProperty(String eventName, String propertyName, String propertyValue, ComparisonOperator operator) {
            this.eventName = eventName;
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
            this.operator = operator;
        }
    }

    static class SetUserProfile extends TriggerProtocol.AbstractTriggerSetUserProfile {
        SetUserProfile(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
