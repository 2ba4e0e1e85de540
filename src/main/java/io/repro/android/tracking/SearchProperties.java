/*
 * Holds the optional properties of the search event, adding the searched text to the content,
 * value and currency keys. Values enter only through fromJson or the WebView converter, each of
 * which walks STANDARD_KEYS. The getters read them back from the base class's map.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "search".
 */
public final class SearchProperties extends StandardEventProperties {
    /**
     * The order here only sets the order of parsing. The WebView converter reads each key in camel
     * case, so search_string arrives from a page as "searchString".
     */
    private static final String[] STANDARD_KEYS = {"content_id", "content_category", "value", "currency", "search_string"};

    @Override
    public String[] getStandardKeys() {
        return STANDARD_KEYS.clone();
    }

    @Override
    public SearchProperties clone() {
        return (SearchProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static SearchProperties fromJson(JSONObject json) {
        return fromJson(new SearchProperties(), json);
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

    public boolean isSearchStringSet() {
        return isSet("search_string");
    }

    public String getSearchString() {
        return getString("search_string");
    }
}
