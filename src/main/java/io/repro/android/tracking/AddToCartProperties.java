package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "add_to_cart".
 * <p>
 * "content_id" is given to the tracker as a separate argument. It stays a standard key, so an extras
 * entry of the same name is dropped.
 */
public final class AddToCartProperties extends StandardEventProperties {
    /**
     * content_id has no getter here but stays listed, so fromJson and the WebView converter still
     * read and store it.
     */
    private static final String[] STANDARD_KEYS = {"content_id", "content_name", "content_category", "value", "currency"};

    @Override
    public String[] getStandardKeys() {
        // Cloned so that no caller can change the shared array.
        return STANDARD_KEYS.clone();
    }

    @Override
    public AddToCartProperties clone() {
        // The cast holds because Object.clone keeps the runtime class.
        return (AddToCartProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static AddToCartProperties fromJson(JSONObject json) {
        return fromJson(new AddToCartProperties(), json);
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
        // Gives 0 when unset; check isValueSet to tell it from a real 0.
        return getDouble("value");
    }

    public boolean isCurrencySet() {
        return isSet("currency");
    }

    public String getCurrency() {
        return getString("currency");
    }
}
