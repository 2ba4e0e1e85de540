/*
 * Holds the optional properties of the share event: which content was shared and through which
 * service. Every key here is a string, so fromJson and the WebView converter both store values
 * through their string branch. A page that sends a non-string for, say, "serviceName" makes the
 * conversion throw ConvertException.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * Properties of the standard event "share".
 */
public final class ShareProperties extends StandardEventProperties {
    private static final String[] STANDARD_KEYS = {"content_id", "content_name", "content_category", "service_name"};

    @Override
    public String[] getStandardKeys() {
        return STANDARD_KEYS.clone();
    }

    @Override
    public ShareProperties clone() {
        return (ShareProperties) super.clone();
    }

    /**
     * Reads the properties that an HTML in-app message sends; see
     * {@link StandardEventProperties#fromJson(StandardEventProperties, JSONObject)}.
     */
    public static ShareProperties fromJson(JSONObject json) {
        return fromJson(new ShareProperties(), json);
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

    public boolean isServiceNameSet() {
        return isSet("service_name");
    }

    public String getServiceName() {
        // Returns null when service_name is unset; isServiceNameSet tells that apart.
        return getString("service_name");
    }
}
