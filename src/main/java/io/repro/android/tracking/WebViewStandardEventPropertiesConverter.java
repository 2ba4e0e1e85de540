package io.repro.android.tracking;

import io.repro.android.util.JSONUtils;

import org.json.JSONObject;

/**
 * Turns the JSON that a web page sends through the WebView bridge into standard event
 * properties. The page names the keys in camel case ("contentName", "numItems", ...); each maps
 * to the standard key of the same words ("content_name", "num_items"). A key the page leaves out
 * stays unset, keys of no standard property are ignored, and a value of the wrong type is
 * refused with a {@link ConvertException}.
 */
public final class WebViewStandardEventPropertiesConverter {

    /**
     * Thrown when the page's JSON does not have the shape of the standard event.
     */
    public static final class ConvertException extends Exception {
        ConvertException(String message) {
            super(message);
        }
    }

    private WebViewStandardEventPropertiesConverter() {
    }

    /**
     * Reads a string; an absent or null key gives an unset property.
     */
    public static StringProperty getStringProperty(Object json, String key) throws ConvertException {
        // get throws when json is not a JSONObject, so a non-object fails here even for a key the
        // page left out.
        Object value = get(json, key);
        if (value == null) return new StringProperty();
        // There is no coercion here, unlike fromJson: the number 5 is refused rather than turned
        // into "5".
        if (!(value instanceof String)) throw new ConvertException("\"" + key + "\" must be a string: " + value);
        return new StringProperty((String) value);
    }

    /**
     * Reads a number; an absent or null key gives an unset property.
     */
    public static DoubleProperty getDoubleProperty(Object json, String key) throws ConvertException {
        Object value = get(json, key);
        if (value == null) return new DoubleProperty();
        if (!(value instanceof Number)) throw new ConvertException("\"" + key + "\" must be a number: " + value);
        // Any Number is widened to double, so 3 gives 3.0.
        return new DoubleProperty(((Number) value).doubleValue());
    }

    public static AddPaymentInfoProperties convertToAddPaymentInfoProperties(Object json) throws ConvertException {
        return convert(new AddPaymentInfoProperties(), json);
    }

    public static AddToCartProperties convertToAddToCartProperties(Object json) throws ConvertException {
        return convert(new AddToCartProperties(), json);
    }

    public static AddToWishlistProperties convertToAddToWishlistProperties(Object json) throws ConvertException {
        return convert(new AddToWishlistProperties(), json);
    }

    public static CompleteRegistrationProperties convertToCompleteRegistrationProperties(Object json) throws ConvertException {
        return convert(new CompleteRegistrationProperties(), json);
    }

    public static InitiateCheckoutProperties convertToInitiateCheckoutProperties(Object json) throws ConvertException {
        return convert(new InitiateCheckoutProperties(), json);
    }

    public static LeadProperties convertToLeadProperties(Object json) throws ConvertException {
        return convert(new LeadProperties(), json);
    }

    public static PurchaseProperties convertToPurchaseProperties(Object json) throws ConvertException {
        return convert(new PurchaseProperties(), json);
    }

    public static SearchProperties convertToSearchProperties(Object json) throws ConvertException {
        return convert(new SearchProperties(), json);
    }

    public static ShareProperties convertToShareProperties(Object json) throws ConvertException {
        return convert(new ShareProperties(), json);
    }

    public static ViewContentProperties convertToViewContentProperties(Object json) throws ConvertException {
        return convert(new ViewContentProperties(), json);
    }

    /**
     * Returns the value under key, or null when it is absent or JSON null.
     */
    private static Object get(Object json, String key) throws ConvertException {
        // This check runs on every lookup, so a non-object fails at the first key read.
        if (!(json instanceof JSONObject)) throw new ConvertException("properties must be a JSON object: " + json);
        Object value = ((JSONObject) json).opt(key);
        // JSON null is treated like an absent key, so a page sending null leaves the property
        // unset.
        return value == JSONObject.NULL ? null : value;
    }

    private static <T extends StandardEventProperties> T convert(T properties, Object json) throws ConvertException {
        for (String key : properties.getStandardKeys()) {
            // For example, "content_category" becomes "contentCategory", while "value" stays
            // "value".
            String camelKey = toCamelCase(key);
            if ("value".equals(key)) {
                DoubleProperty value = getDoubleProperty(json, camelKey);
                // Stored as a Double, which is the type getDouble casts to.
                if (value.isSet()) properties.mValues.put(key, value.getValue());
            } else if ("num_items".equals(key)) {
                Object value = get(json, camelKey);
                if (value == null) continue;
                // Only an Integer is accepted: a number with a fraction, or one too large for an
                // int, is refused.
                if (!(value instanceof Integer)) throw new ConvertException("\"" + camelKey + "\" must be an integer: " + value);
                // The Integer is stored as it is, which matches the cast in getInt.
                properties.mValues.put(key, value);
            } else {
                StringProperty value = getStringProperty(json, camelKey);
                if (value.isSet()) properties.mValues.put(key, value.getValue());
            }
        }
        // "extras" uses the same key name on both the JSON and the WebView path; it is not
        // camel-cased.
        Object extras = get(json, "extras");
        if (extras != null) {
            if (!(extras instanceof JSONObject)) throw new ConvertException("\"extras\" must be a JSON object: " + extras);
            // Set only when present, so getExtras returns null otherwise.
            properties.mExtras = JSONUtils.toMap((JSONObject) extras);
        }
        return properties;
    }

    private static String toCamelCase(String key) {
        StringBuilder camel = new StringBuilder();
        for (String word : key.split("_")) {
            // The first word stays as it is, and each later word gets its first letter
            // upper-cased. A key with two underscores in a row would give an empty word and make
            // charAt throw.
            camel.append(camel.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return camel.toString();
    }
}
