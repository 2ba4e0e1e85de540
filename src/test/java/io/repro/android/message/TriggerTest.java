/*
 * Builds triggers from message JSON through InAppMessage and checks which events fire them. It
 * covers the plain event trigger, event occurrence, each property operator, set_user_profile, and
 * types or operators that are rejected. trigger() wraps a trigger object in a minimal dialog
 * message and returns the trigger read from it. property() and fires() build a trigger on property
 * "p" of the event "view" and test one value against it.
 */
package io.repro.android.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.TriggerProtocol;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The triggers built from a message's JSON, each kind and operator. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {

    /**
     * id, variant_group_id and kind are enough here for the message to be built and its trigger
     * read.
     */
    private static TriggerProtocol trigger(String json) throws Exception {
        return new InAppMessage(new JSONObject("{\"id\": \"1\", \"variant_group_id\": \"1\", \"kind\": \"dialog\","
                + " \"trigger\": " + json + "}")).getTrigger();
    }

    /**
     * count sets the tracked count that occurrence triggers compare; extras may be null.
     */
    private static Event event(String name, int count, Map<String, Object> properties, Map<String, Object> extras) {
        return new Event.EventBuilder().setName(name).setType(EventProtocol.EventType.EventTypeCustom)
                .setProperties(properties).setExtras(extras).setTrackedCount(count).build();
    }

    /**
     * Takes keys and values in turn, e.g. map("key", "level", "type", "int") gives two entries;
     * with no arguments it gives an empty map.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * value is put into the JSON as a string, so property_value is always text here, e.g. "2.5".
     */
    private static TriggerProtocol property(String operator, String value) throws Exception {
        return trigger("{\"type\": \"event_property\", \"event_name\": \"view\", \"property_name\": \"p\","
                + " \"property_value\": \"" + value + "\", \"operator\": \"" + operator + "\"}");
    }

    /**
     * A null value means an event with no "p" key at all, not "p" mapped to null.
     */
    private static boolean fires(TriggerProtocol trigger, Object value) {
        return trigger.getsTriggeredBy(event("view", 1, value == null ? map() : map("p", value), null));
    }

    @Test
    public void singleEventMatchesTheNameOnly() throws Exception {
        TriggerProtocol trigger = trigger("{\"type\": \"event\", \"event_name\": \"open\"}");
        // The count of 7 has no effect on this trigger; the name must match exactly, as "opened"
        // shows.
        assertTrue(trigger.getsTriggeredBy(event("open", 7, map(), null)));
        assertFalse(trigger.getsTriggeredBy(event("opened", 1, map(), null)));
    }

    @Test
    public void occurrenceFiresOnlyOnTheCountedEvent() throws Exception {
        TriggerProtocol trigger = trigger("{\"type\": \"event_occurrence\", \"event_name\": \"open\","
                + " \"occurrence\": 3, \"operator\": \"equals\"}");
        // With equals and occurrence 3, only the third tracked "open" fires: counts 2 and 4 don't,
        // and neither does another name at count 3.
        assertFalse(trigger.getsTriggeredBy(event("open", 2, map(), null)));
        assertTrue(trigger.getsTriggeredBy(event("open", 3, map(), null)));
        assertFalse(trigger.getsTriggeredBy(event("open", 4, map(), null)));
        assertFalse(trigger.getsTriggeredBy(event("other", 3, map(), null)));
    }

    @Test
    public void propertyComparesStrings() throws Exception {
        assertTrue(fires(property("equals", "red"), "red"));
        // String equals is case-sensitive.
        assertFalse(fires(property("equals", "red"), "Red"));
        assertTrue(fires(property("does_not_equal", "red"), "blue"));
        assertTrue(fires(property("contains", "ed"), "red"));
        // ordering operators read strings as numbers: "10" >= "9"
        assertTrue(fires(property("more_than_or_equal", "9"), "10"));
        assertFalse(fires(property("less_than_or_equal", "9"), "10"));
        // "ten" can't be read as a number, so the ordering comparison does not fire.
        assertFalse(fires(property("more_than_or_equal", "9"), "ten"));
    }

    @Test
    public void propertyComparesNumbers() throws Exception {
        // 1.0 equals "1" because both sides are compared as numbers.
        assertTrue(fires(property("equals", "1"), 1.0));
        assertTrue(fires(property("more_than_or_equal", "2.5"), 3));
        assertFalse(fires(property("more_than_or_equal", "2.5"), 2));
        assertTrue(fires(property("less_than_or_equal", "2.5"), 2));
        assertTrue(fires(property("does_not_equal", "2"), 3));
        // contains reads the number 123 as text, and that text contains "2".
        assertTrue(fires(property("contains", "2"), 123));
        // A boolean does not equal "1".
        assertFalse(fires(property("equals", "1"), true));
    }

    @Test
    public void missingPropertyFiresOnlyNotEqualAndExtrasStandIn() throws Exception {
        assertTrue(fires(property("does_not_equal", "red"), null));
        assertFalse(fires(property("equals", "red"), null));
        // With "p" missing from the properties, the extras' "p" is used instead.
        assertTrue(property("equals", "red").getsTriggeredBy(event("view", 1, map(), map("p", "red"))));
        // When the properties have "p", its value is used and the extras are not consulted.
        assertFalse(property("equals", "red").getsTriggeredBy(event("view", 1, map("p", "blue"), map("p", "red"))));
    }

    @Test
    public void setUserProfileComparesByType() throws Exception {
        TriggerProtocol trigger = trigger("{\"type\": \"set_user_profile\", \"key\": \"level\", \"value\": \"2\"}");
        // The int 2 and the decimal 2.0 both match "2" as numbers; a string matches only as exact
        // text, so "2.0" does not.
        assertTrue(trigger.getsTriggeredBy(profile("level", "int", 2)));
        assertTrue(trigger.getsTriggeredBy(profile("level", "decimal", 2.0)));
        assertTrue(trigger.getsTriggeredBy(profile("level", "string", "2")));
        assertFalse(trigger.getsTriggeredBy(profile("level", "string", "2.0")));
        // The declared type must fit the value: string with the int 2 fails, and so does the date
        // type.
        assertFalse(trigger.getsTriggeredBy(profile("level", "string", 2)));
        assertFalse(trigger.getsTriggeredBy(profile("level", "date", "2")));
        assertFalse(trigger.getsTriggeredBy(profile("rank", "int", 2)));
        // The same properties on a custom event do not fire, so only the set-user-profile event
        // type counts.
        assertFalse(trigger.getsTriggeredBy(event("level", 1, map("key", "level", "type", "int", "value", 2), null)));
    }

    /**
     * Builds the internal event that a profile change produces, carrying the key, type and value
     * as properties.
     */
    private static Event profile(String key, String type, Object value) {
        return new Event.EventBuilder().setName("___repro___set_user_profile")
                .setType(EventProtocol.EventType.EventTypeInternalSetUserProfile)
                .setProperties(map("key", key, "type", type, "value", value)).build();
    }

    @Test
    public void unknownTypeOrOperatorRejectsTheMessage() throws Exception {
        // An unknown type ("page_view") and the operators "more" and "like" each make building the
        // message throw IllegalArgumentException.
        for (String json : new String[]{"{\"type\": \"page_view\", \"event_name\": \"a\"}",
                "{\"type\": \"event_occurrence\", \"event_name\": \"a\", \"occurrence\": 1, \"operator\": \"more\"}",
                "{\"type\": \"event_property\", \"event_name\": \"a\", \"property_name\": \"p\", \"property_value\": \"1\", \"operator\": \"like\"}"}) {
            try {
                trigger(json);
                fail(json);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
