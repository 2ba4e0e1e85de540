/*
 * Holds the optional properties of the add_payment_info event in the base class's key map, read
 * back through paired is...Set and getter methods. STANDARD_KEYS drives both
 * StandardEventProperties.fromJson and the WebView converter, so only these four keys are ever
 * read into the map, and each getter reads the key its check tests.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "add_payment_info".
 */
public final class AddPaymentInfoProperties extends StandardEventProperties {
    private static final String[] STANDARD_KEYS = {"content_id", "content_category", "value", "currency"};

    @Override
    public String[] getStandardKeys() {
        // Returns a copy so that a caller who edits the array cannot change the keys that later
        // parsing uses.
        return STANDARD_KEYS.clone();
    }

    @Override
    public AddPaymentInfoProperties clone() {
        return (AddPaymentInfoProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static AddPaymentInfoProperties fromJson(JSONObject json) {
        return fromJson(new AddPaymentInfoProperties(), json);
    }

    public boolean isContentIdSet() {
        return isSet("content_id");
    }

    public String getContentId() {
        return getString("content_id");
    }

    public boolean isContentCategorySet() {
        return isSet("content_category");
    }

    public String getContentCategory() {
        return getString("content_category");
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
}
