/*
 * Holds the optional properties of the complete_registration event: a content name, a value with
 * its currency, and a free status string. Parsing through fromJson or the WebView converter fills
 * only these four keys. Every getter reads the base class's map, where an absent key means the
 * property was never set.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "complete_registration".
 */
public final class CompleteRegistrationProperties extends StandardEventProperties {
    private static final String[] STANDARD_KEYS = {"content_name", "value", "currency", "status"};

    @Override
    public String[] getStandardKeys() {
        return STANDARD_KEYS.clone();
    }

    @Override
    public CompleteRegistrationProperties clone() {
        return (CompleteRegistrationProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static CompleteRegistrationProperties fromJson(JSONObject json) {
        return fromJson(new CompleteRegistrationProperties(), json);
    }

    public boolean isContentNameSet() {
        return isSet("content_name");
    }

    public String getContentName() {
        return getString("content_name");
    }

    public boolean isValueSet() {
        return isSet("value");
    }

    public double getValue() {
        return getDouble("value");
    }

    public boolean isCurrencySet() {
        return isSet("currency");
    }

    public String getCurrency() {
        return getString("currency");
    }

    public boolean isStatusSet() {
        return isSet("status");
    }

    public String getStatus() {
        // Returns null when status was never set; check isStatusSet first if that case must be
        // told apart.
        return getString("status");
    }
}
