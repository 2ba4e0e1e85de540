package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "purchase".
 * <p>
 * "content_id", "value", "currency"
 * are given to the tracker as separate arguments. They stay standard keys, so an extras entry
 * of the same name is dropped.
 */
public final class PurchaseProperties extends StandardEventProperties {
    /**
     * content_id, value and currency have no getters but stay listed, so fromJson and the WebView
     * converter still read and store them.
     */
    private static final String[] STANDARD_KEYS = {"content_id", "value", "currency", "content_name", "content_category", "num_items"};

    @Override
    public String[] getStandardKeys() {
        // Hands out a copy, so the shared array cannot be changed through it.
        return STANDARD_KEYS.clone();
    }

    @Override
    public PurchaseProperties clone() {
        // The cast holds because Object.clone keeps the runtime class.
        return (PurchaseProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static PurchaseProperties fromJson(JSONObject json) {
        return fromJson(new PurchaseProperties(), json);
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

    public boolean isNumItemsSet() {
        return isSet("num_items");
    }

    public int getNumItems() {
        // Gives 0 when unset; only isNumItemsSet tells that apart from a count of 0.
        return getInt("num_items");
    }
}
