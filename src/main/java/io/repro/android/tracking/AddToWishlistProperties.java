/*
 * Holds the optional properties of the add_to_wishlist event. It has the same five keys as
 * add_to_cart, but it also exposes content_id through its own getter. Values come in through
 * fromJson or the WebView converter, both of which walk STANDARD_KEYS, and they stay in the base
 * class's map until the getters read them.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "add_to_wishlist".
 */
public final class AddToWishlistProperties extends StandardEventProperties {
    private static final String[] STANDARD_KEYS = {"content_id", "content_name", "content_category", "value", "currency"};

    @Override
    public String[] getStandardKeys() {
        return STANDARD_KEYS.clone();
    }

    @Override
    public AddToWishlistProperties clone() {
        return (AddToWishlistProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static AddToWishlistProperties fromJson(JSONObject json) {
        return fromJson(new AddToWishlistProperties(), json);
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
        // An unset value reads as 0, so isValueSet is the only way to tell it from a real 0. A
        // non-numeric JSON value such as "abc" parses to NaN in fromJson and stays unset.
        return getDouble("value");
    }

    public boolean isCurrencySet() {
        return isSet("currency");
    }

    public String getCurrency() {
        return getString("currency");
    }
}
