/*
 * Holds the optional properties of the initiate_checkout event: six keys covering the content, a
 * value with its currency, and an item count. fromJson and the WebView converter both walk
 * STANDARD_KEYS. They store value as a Double, num_items as an Integer and the rest as Strings,
 * and the typed getters cast back to those types.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "initiate_checkout".
 */
public final class InitiateCheckoutProperties extends StandardEventProperties {
    private static final String[] STANDARD_KEYS = {"content_id", "content_name", "content_category", "value", "currency", "num_items"};

    @Override
    public String[] getStandardKeys() {
        return STANDARD_KEYS.clone();
    }

    @Override
    public InitiateCheckoutProperties clone() {
        return (InitiateCheckoutProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static InitiateCheckoutProperties fromJson(JSONObject json) {
        return fromJson(new InitiateCheckoutProperties(), json);
    }

    public boolean isContentIdSet() {
        return isSet("content_id");
    }

    public String getContentId() {
        return getString("content_id");
    }

    public boolean isContentNameSet() {
        return isSet("content_name");
    }

    public String getContentName() {
        return getString("content_name");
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

    public boolean isNumItemsSet() {
        return isSet("num_items");
    }

    public int getNumItems() {
        // Returns 0 when unset, so isNumItemsSet tells that apart from a real count of 0. From a
        // web page, "numItems" must be an Integer, or the conversion throws ConvertException.
        return getInt("num_items");
    }
}
