/*
 * Defines how in-app message triggers decide whether a tracked event fires them.
 * TriggerType.fromString maps the server's type strings to four kinds, each backed by an abstract
 * class that keeps its criteria in protected fields and implements getsTriggeredBy against an
 * EventProtocol. AbstractTrigger carries the target type and ID shared by every kind, set together
 * through setTargetCombo. The three event-based kinds check the event name first, while the
 * user-profile kind matches only internal set-user-profile events.
 */
package io.repro.android.message.trigger;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.Serializable;
import java.util.Locale;

public interface TriggerProtocol extends Serializable {
    /**
     * Kinds of object a trigger can point at; the target type is stored next to the target ID in
     * AbstractTrigger.
     */
    enum TriggerTargetType                   {TriggerTargetTypeUnknown, TriggerTargetTypeInAppMessage}

    enum TriggerType {
        TriggerTypeSingleEvent,
        TriggerTypeEventOccurrence,
        TriggerTypeEventProperty,
        TriggerTypeEventSetUserProfile;
        public static TriggerType fromString(String string) {
            // A null or unknown string throws IllegalArgumentException instead of falling back to
            // a default, so an unrecognised type reaches the caller as an exception.
            if (string == null)                              throw new IllegalArgumentException("Not a valid TriggerType: 'null'");
            else if (string.equals("event"))                 return TriggerTypeSingleEvent;
            else if (string.equals("event_occurrence"))      return TriggerTypeEventOccurrence;
            else if (string.equals("event_property"))        return TriggerTypeEventProperty;
            else if (string.equals("set_user_profile"))      return TriggerTypeEventSetUserProfile;
            else throw new IllegalArgumentException("Not a valid TriggerType: " + string);
        }
    }

    String getTargetId();
    TriggerTargetType getTargetType();

    boolean getsTriggeredBy(EventProtocol event);


    abstract class AbstractTrigger implements TriggerProtocol {

        protected TriggerTargetType target;
        protected String targetId;

        @Override public TriggerTargetType getTargetType() {
            return target;
        }

        @Override public String getTargetId() {
            return targetId;
        }

        /**
         * Both fields stay null until this is called, so getTargetType and getTargetId return null
         * for a trigger whose target was never set.
         */
        public void setTargetCombo(TriggerTargetType targetType, String targetId) {
            this.target = targetType;
            this.targetId = targetId;
        }
    }

    abstract class AbstractTriggerSingleEvent extends AbstractTrigger {
        protected String eventName;

        /**
         * Matches on the name alone; eventName must be set before use, because calling equals on a
         * null eventName throws NullPointerException.
         */
        @Override public boolean getsTriggeredBy(EventProtocol event) {
            return eventName.equals(event.getName());
        }

        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::SingleEvent:\n    id: %s\n    event_name: %s", targetId, eventName);
        }
    }

    abstract class AbstractTriggerEventOccurrence extends AbstractTrigger {
        protected String eventName;
        protected long occurrence;
        protected ComparisonOperator operator;

        /**
         * Fires only when the event's tracked count equals occurrence: with occurrence 3, the
         * third tracking matches and the second and fourth do not.
         */
        @Override public boolean getsTriggeredBy(EventProtocol event) {
            if (!eventName.equals(event.getName()))
                return false;

            int trackedCount        = event.getTrackedCount();
            // The previous count is used only in the log line.
            int previousTrackedCount = trackedCount - 1;
            Log.v(String.format(Locale.US, "Advance Trigger state (occurrence) from %d -> %d with limit %d. Event: %s",
                    previousTrackedCount, trackedCount, occurrence, eventName));

            // Equal is the only operator this kind defines, so this check only matters for an
            // unset operator, which makes the trigger never fire.
            if (operator != ComparisonOperator.Equal)
                return false;
            return trackedCount == occurrence;
        }

        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::EventOccurrence:\n    id: %s\n    event_name: %s\n    occurrence: %d\n    cmp_op: %s",
                    targetId, eventName, occurrence, operator.name());
        }

        public enum ComparisonOperator {
            Equal;
            public static ComparisonOperator fromString(String string) {
                if (string == null)                      throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                else if (string.equals("equals"))        return ComparisonOperator.Equal;
                else throw new IllegalArgumentException("Not a valid ComparisonOperator: " + string);
            }
        }
    }

    abstract class AbstractTriggerEventProperty extends AbstractTrigger {
        protected String eventName;
        protected String propertyName;
        protected String propertyValue;
        protected ComparisonOperator operator;

        @Override public boolean getsTriggeredBy(EventProtocol event) {
            if (!eventName.equals(event.getName()))
                return false;

            String key = propertyName;
            // The property is looked up in the event's properties first and in its extras only
            // when absent there, so a properties entry shadows an extras entry with the same key.
            Object property = event.getProperties().get(key);

            if (property == null && event.getExtras() != null) {
                property = event.getExtras().get(key);
            }

            // A property absent from both maps satisfies only does_not_equal; every other operator
            // fails.
            if (property == null) {
                return (operator == ComparisonOperator.NotEqual);
            }

            // String values use numeric comparison for the ordering operators, so "10" with
            // more_than_or_equal "5" compares 10.0 with 5.0 and matches. The remaining operators
            // compare text, so "10.0" with equals "10" does not match.
            if (property instanceof String) {
                if (operator == ComparisonOperator.MoreThanOrEqual || operator == ComparisonOperator.LessThanOrEqual) {
                    return compareAsDouble(property);
                }
                return compareAsString(property);

            } else if (property instanceof Number) {
                if (operator == ComparisonOperator.Contains) {
                    // in case of `contains` operator, convert Number value to String for internal comparison
                    return compareAsString(property);
                }
                // All other operators compare numerically, so Integer 10 with equals "10.0"
                // matches because both sides become 10.0.
                return compareAsDouble(property);

            } else {
                // Values that are neither String nor Number, such as a Boolean, are logged and
                // never match, whatever the operator.
                Log.e(String.format(Locale.US, "Event property values must be either String or Number subclass. Was: %s", property.getClass().getSimpleName()));
            }
            return false;
        }

        /**
         * Number values are turned into text with String.valueOf, so Double 5.0 becomes "5.0" and
         * matches contains ".0". Ordering operators would fall to the default branch and return
         * false, but getsTriggeredBy never routes them here.
         */
        private boolean compareAsString(Object eventPropertyValue) {
            String property;
            if (eventPropertyValue instanceof String) {
                property = (String) eventPropertyValue;
            } else if (eventPropertyValue instanceof Number) {
                property = String.valueOf(eventPropertyValue);
            } else {
                Assert.assertFailed("Event Property Value must be either String or Number class. It was: " + eventPropertyValue);
                return false;
            }
            Log.d(String.format(Locale.US, "Compare as STRING type %s with %s via operator %s", property, propertyValue, operator.name()));

            switch (operator) {
                case Equal:             return property.equals(propertyValue);
                case NotEqual:          return !(property.equals(propertyValue));
                case Contains:          return property.contains(propertyValue);
                default:                return false;
            }
        }

        /**
         * Both sides go through Utils.convertToDouble. If either result fails
         * Utils.isValidDoubleValue, the comparison is false for every operator, including
         * does_not_equal.
         */
        private boolean compareAsDouble(Object eventPropertyValue) {
            Double property = Utils.convertToDouble(eventPropertyValue);
            Double triggerValue = Utils.convertToDouble(propertyValue);

            if (!Utils.isValidDoubleValue(property) || !Utils.isValidDoubleValue(triggerValue)) {
                Log.d(String.format(Locale.US, "event property value or trigger value were not converted to valid Double for TriggerEventProperty, event property: %s, trigger value: %s", eventPropertyValue, propertyValue));
                return false;
            }

            Log.d(String.format(Locale.US, "Compare as DOUBLE type %.3f with %.3f via operator %s", property, triggerValue, operator.name()));
            // compareTo returns a negative, zero or positive result, so 7.5 against 7.5 yields 0
            // and satisfies equals, more_than_or_equal and less_than_or_equal alike.
            int comparisonResult = property.compareTo(triggerValue);
            switch (operator) {
                case Equal:             return comparisonResult == 0;
                case NotEqual:          return comparisonResult != 0;
                case MoreThanOrEqual:   return comparisonResult >= 0;
                case LessThanOrEqual:   return comparisonResult <= 0;
                default:                return false;
            }
        }

        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::EventProperty:\n    id: %s\n    event_name: %s\n    property_name: %s\n    property_value: %s\n   cmp_op: %s",
                    targetId, eventName, propertyName, propertyValue, operator.name());
        }

        /**
         * fromString maps the server's snake_case names; any other string, including null, throws
         * IllegalArgumentException.
         */
        public enum ComparisonOperator {
            Equal,
            NotEqual,
            MoreThanOrEqual,
            LessThanOrEqual,
            Contains;
            public static ComparisonOperator fromString(String string) {
                if (string == null)                      throw new IllegalArgumentException("Not a valid ComparisonOperatorType: 'null'");
                else if (string.equals("equals"))             return ComparisonOperator.Equal;
                else if (string.equals("does_not_equal"))     return ComparisonOperator.NotEqual;
                else if (string.equals("more_than_or_equal")) return ComparisonOperator.MoreThanOrEqual;
                else if (string.equals("less_than_or_equal")) return ComparisonOperator.LessThanOrEqual;
                else if (string.equals("contains"))           return ComparisonOperator.Contains;
                else throw new IllegalArgumentException("Not a valid ComparisonOperator: " + string);
            }
        }
    }

    abstract class AbstractTriggerSetUserProfile extends AbstractTrigger {
        protected String key;
        protected String value;

        @Override public boolean getsTriggeredBy(EventProtocol event) {
            // Only internal set-user-profile events qualify, and their properties must carry key,
            // type and value. A missing one is reported through Assert.assertFailed and the
            // trigger does not fire.
            if (event.getEventType() != EventProtocol.EventType.EventTypeInternalSetUserProfile)
                return false;

            Object eventKey = event.getProperties().get("key");
            Object eventType = event.getProperties().get("type");
            Object eventValue = event.getProperties().get("value");

            if (eventKey == null || eventType == null || eventValue == null) {
                Assert.assertFailed("SetUserProfile event properties must contain keys: 'key', 'type' and 'value'. But was: " + event.getProperties());
                return false;
            }

            if (eventKey instanceof String) {
                String userProfileKey = (String) eventKey;
                if (!key.equals(userProfileKey)) {
                    return false;
                }
            } else {
                Assert.assertFailed("SetUserProfileEvent'key must be String. But was: " + eventKey);
                return false;
            }

            if (eventType instanceof String) {
                String propType = (String) eventType;

                // The type tag picks the comparison. "string" needs a String value and compares
                // text exactly, while "int" and "decimal" compare numerically, so an Integer 42
                // against a configured "42.0" matches as 42.0 equals 42.0.
                if (propType.equals("string") && (eventValue instanceof String)) {

                    boolean result = this.value.equals(eventValue);
                    Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", eventValue, this.value, result ? "TRUE" : "FALSE"));

                    return result;

                } else if (propType.equals("int") || propType.equals("decimal")) {

                    Double eventPropertyValueDouble    = Utils.convertToDouble(eventValue);
                    Double triggerValueDouble          = Utils.convertToDouble(this.value);

                    if (!Utils.isValidDoubleValue(eventPropertyValueDouble) || !Utils.isValidDoubleValue(triggerValueDouble)) {
                        Log.d(String.format(Locale.US, "SetUserProfile event property value or trigger value were not converted to valid Double, event property: %s, trigger value: %s", eventValue, this.value));
                        return false;
                    }

                    boolean result = (eventPropertyValueDouble.compareTo(triggerValueDouble) == 0);
                    Log.d(String.format(Locale.US, "Will compare: %s == %s Results: %s", eventValue, this.value, result ? "TRUE" : "FALSE"));

                    return result;
                }

                // Any other tag, or "string" with a non-String value, ends here with a warning and
                // no match.
                Log.w(String.format(Locale.US, "Failed to compare '%s'::(%s) == '%s'::(%s) (PropType was: '%s')", this.value, this.value.getClass().getSimpleName(), eventValue, eventValue.getClass().getSimpleName(), propType));
                return false;

            } else {
                Assert.assertFailed("SetUserProfileEvent'property must be String. But was: " + eventType);
                return false;
            }
        }

        @Override public String toString() {
            return String.format(Locale.US, "TriggerType::SetUserProfile:\n    id: %s\n    key: %s\n    value: %s", targetId, key, value);
        }
    }


}
