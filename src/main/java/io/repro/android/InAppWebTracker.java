/*
 * Intercepts navigation inside the WebView of an HTML in-app message and turns it into SDK calls
 * or link handling. A URL with the repro scheme is split into a host (closeDialog, clickCta,
 * setUserProfile or track), path segments and a "data" query parameter holding JSON, and these go
 * to the synchronized callSDKMethod. That method sends each host to the matching private handler,
 * and each handler calls Repro or the fragment. The mIsTappedButton flag is shared across calls:
 * once a close or CTA action succeeds, later calls for the four SDK hosts are ignored. Any other
 * URL goes to the universal-link callback when it matches a stored pattern, or else to an
 * ACTION_VIEW intent.
 */
package io.repro.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.message.HtmlMessageFragment;
import io.repro.android.message.data.ForwarderApi;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;
import io.repro.android.util.JSONUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppWebTracker extends WebViewClient {
    private final HtmlMessageFragment mFragment;
    private final InAppMessage mInAppMessage;
    private final String mSilverEggCookie;
    /**
     * Set from the boolean returned by closeDialog or by clickCta, and reset to false when
     * callSDKMethod catches an exception. While true, callSDKMethod drops every SDK host.
     */
    private boolean mIsTappedButton = false;
    private static final String REPRO_SCHEME = "repro";

    public InAppWebTracker(HtmlMessageFragment fragment, InAppMessage inAppMessage, String silverEggCookie) {
        mFragment = fragment;
        mInAppMessage = inAppMessage;
        mSilverEggCookie = silverEggCookie;
    }

    /**
     * getString throws JSONException when either key is missing. The exception is passed to Assert
     * rather than thrown, so a bad payload never stops the CTA handling that follows in clickCta.
     */
    private void callForwarderApi(JSONObject data) {
        try {
            String silverEggProd = data.getString("silverEggProd");
            String silverEggCref = data.getString("silverEggCref");
            ForwarderApi.enqueueForwarderApiTask(mInAppMessage, silverEggProd, silverEggCref, mSilverEggCookie);
        } catch (JSONException e) {
            Assert.assertFailed("InAppWebTracker: Could not get silverEggProd or silverEggCref.", e);
        }
    }

    // return true if closed dialog
    private boolean clickCta(JSONObject data) {
        // The forwarder task is queued before the CTA number is read, so it is sent whichever
        // branch below closes the dialog or runs an action.
        if (SilverEggIntegration.isSilverEggParameters(data)) {
            if (SilverEggIntegration.hasValidSilverEggParameters(data)) {
                callForwarderApi(data);
            } else {
                Log.e("HTML InApp: Received invalid parameters for Silver Egg recommendation. " + "data=" + data.toString());
            }
        }

        // The fallback of -1 covers both a missing key and a value that cannot be read as an int.
        // Both cases take the branch below.
        int ctaNumber = data.optInt("ctaNumber", -1);
        if (ctaNumber == -1) {
            // A payload that has Silver Egg parameters but no CTA number counts as a valid tap and
            // closes with true. Any other payload without a CTA number closes with false.
            if (SilverEggIntegration.isSilverEggParameters(data)) {
                return mFragment.closeDialog(true);
            } else {
                Log.e("HTML InApp: Received invalid CTA number. " + "data=" + data.toString());
                return mFragment.closeDialog(false);
            }
        }

        // Only 1 and 2 are accepted. For example, ctaNumber 2 becomes performAction(1), while 0 or
        // 3 falls through to the error close below.
        if (ctaNumber == 1 || ctaNumber == 2) {
            // CTA should starts with 1 but HTML in-app's CTA group index begin with 0
            Log.d("HTML InApp: CTA " + ctaNumber + " button tapped.");
            return mFragment.performAction(ctaNumber - 1);
        }

        Log.e("HTML InApp: Received invalid CTA number. " + "data=" + data.toString());
        return mFragment.closeDialog(false);
    }

    private boolean isReproScheme(Uri uri) {
        return REPRO_SCHEME.equals(uri.getScheme());
    }

    private boolean isSDKMethod(String event) {
        // The hosts listed here are blocked by mIsTappedButton. Any other host still reaches the
        // switch in callSDKMethod and is only logged.
        return Arrays.asList("closeDialog", "clickCta", "setUserProfile", "track").contains(event);
    }

    private boolean setCustomUserProfile(String type, JSONObject data) {
        // A missing "key" yields null here and is rejected. The value string is read only for the
        // warning messages.
        String key = data.optString("key", null);
        String value = data.optString("value", "");

        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return false;
        }

        switch (type) {
            case "int":
                // Integer.MIN_VALUE serves as the sentinel for "absent or not numeric", so a
                // stored value of exactly Integer.MIN_VALUE is also rejected.
                int intValue = data.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setCustomUserProfile/int: invalid value " + value);
                    return false;
                }
                Repro.setIntUserProfile(key, data.optInt("value"));
                break;
            case "double":
                // Double.MIN_VALUE is the smallest positive double, not the most negative one. It
                // serves only as the sentinel here, so negative values and zero pass.
                double doubleValue = data.optDouble("value", Double.MIN_VALUE);
                if (doubleValue == Double.MIN_VALUE) {
                    Log.w("setCustomUserProfile/double: invalid value " + value);
                    return false;
                }
                Repro.setDoubleUserProfile(key, doubleValue);
                break;
            case "string":
                // isNull is checked as well, because optString turns an explicit JSON null into
                // the text "null" instead of returning the fallback.
                String stringValue = data.optString("value", null);
                if (data.isNull("value") || stringValue == null) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                    return false;
                }
                Repro.setStringUserProfile(key, stringValue);
                break;
            case "date":
                // The value is read as epoch milliseconds for new Date(long). For example, 0 gives
                // 1970-01-01T00:00:00Z.
                long dateValue = data.optLong("value", Long.MIN_VALUE);
                if (dateValue == Long.MIN_VALUE) {
                    Log.w("setCustomUserProfile/date: invalid value " + value);
                    return false;
                }
                Repro.setDateUserProfile(key, new Date(dateValue));
                break;
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    private boolean setStandardUserProfile(String type, JSONObject data) {
        // A missing value becomes the empty string. That rejects a missing EmailAddress and gives
        // the other types' warnings something to print.
        String value = data.optString("value", "");

        switch (type) {
            case "EmailAddress":
                if (value.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                    return false;
                }
                Repro.setUserEmailAddress(value);
                break;
            case "Prefecture":
                int prefectureCode = data.optInt("value", Integer.MIN_VALUE);
                if (prefectureCode == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return false;
                }
                // A code that fromInt cannot map returns null. Such a code is rejected here even
                // though it passed the numeric check.
                UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(prefectureCode);
                if (prefecture == null) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return false;
                }
                Repro.setUserResidencePrefecture(prefecture);
                break;
            case "Gender":
                int genderCode = data.optInt("value", Integer.MIN_VALUE);
                if (genderCode == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return false;
                }
                UserProfileGender gender = UserProfileGender.fromInt(genderCode);
                if (gender == null) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return false;
                }
                Repro.setUserGender(gender);
                break;
            case "Age":
                int age = data.optInt("value", Integer.MIN_VALUE);
                if (age == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value " + value);
                    return false;
                }
                Repro.setUserAge(age);
                break;
            case "DateOfBirth":
                // Like the custom "date" type, DateOfBirth is epoch milliseconds, with
                // Long.MIN_VALUE as the sentinel for absent or non-numeric input.
                long dateOfBirth = data.optLong("value", Long.MIN_VALUE);
                if (dateOfBirth == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + value);
                    return false;
                }
                Repro.setUserDateOfBirth(new Date(dateOfBirth));
                break;
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                return false;
        }
        return true;
    }

    private boolean trackCustomEvent(JSONObject data) {
        String key = data.optString("name", null);
        // optString returns the text "null" for a JSON null, so isNull is needed to catch an
        // explicit null name.
        if (key == null || data.isNull("name")) {
            Log.w("trackCustomEvent: key must be specified.");
            return false;
        }

        // Names with the "___repro___" prefix are refused, as is any name longer than 191
        // characters. For example, a 192-character name returns false.
        if (key.startsWith("___repro___") || key.length() > 191) {
            Log.w("trackCustomEvent: invalid key " + key);
            return false;
        }

        if (!data.has("properties")) {
            Repro.track(key);
            return true;
        }

        // optString turns a nested object into its JSON text, and a string is kept as it is. So
        // both "properties":{"a":1} and "properties":"{\"a\":1}" reach the parse below.
        String properties = data.optString("properties");
        try {
            JSONObject jsonObject = new JSONObject(properties);
            Map<String, Object> propertyMap = JSONUtils.toMap(jsonObject);

            // When toMap returns null, nothing is tracked and the method falls through to return
            // false.
            if (propertyMap != null) {
                Repro.track(key, propertyMap);
                return true;
            }
        } catch (JSONException e) {
            Log.d("trackCustomEvent: value is not a JSON object.");
        }
        return false;
    }

    /**
     * Every case reads "properties" with optJSONObject, builds the typed properties object, and
     * tracks only if validateProperties passes. Any known event name returns true even when
     * validation failed. Only an unknown name returns false.
     */
    private boolean trackStandardEvent(String eventName, JSONObject data) {
        switch (eventName) {
            case "Share": {
                JSONObject properties = data.optJSONObject("properties");
                ShareProperties shareProperties = ShareProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_id", "content_name", "content_category", "service_name", "extras"))) {
                    Repro.trackShare(shareProperties);
                }
                break;
            }
            case "AddToWishlist": {
                JSONObject properties = data.optJSONObject("properties");
                AddToWishlistProperties propertiesForTracking = AddToWishlistProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddToWishlist(propertiesForTracking);
                }
                break;
            }
            case "AddToCart": {
                JSONObject properties = data.optJSONObject("properties");
                AddToCartProperties propertiesForTracking = AddToCartProperties.fromJson(properties);
                // AddToCart and ViewContent require content_id, which is passed to Repro as a
                // separate argument next to the typed properties.
                if (validateProperties(properties, Arrays.asList("content_id"), Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddToCart(properties.optString("content_id"), propertiesForTracking);
                }
                break;
            }
            case "InitiateCheckout": {
                JSONObject properties = data.optJSONObject("properties");
                InitiateCheckoutProperties propertiesForTracking = InitiateCheckoutProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "num_items", "extras"))) {
                    Repro.trackInitiateCheckout(propertiesForTracking);
                }
                break;
            }
            case "AddPaymentInfo": {
                JSONObject properties = data.optJSONObject("properties");
                AddPaymentInfoProperties addPaymentInfoProperties = AddPaymentInfoProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_id", "content_category", "value", "currency", "extras"))) {
                    Repro.trackAddPaymentInfo(addPaymentInfoProperties);
                }
                break;
            }
            case "Purchase": {
                JSONObject properties = data.optJSONObject("properties");
                PurchaseProperties propertiesForTracking = PurchaseProperties.fromJson(properties);
                // Purchase requires content_id, value and currency. Validation also makes sure
                // value parses as a double, so optDouble below returns a real number.
                if (validateProperties(properties, Arrays.asList("content_id", "value", "currency"), Arrays.asList("content_id", "value", "currency", "content_name", "content_category", "num_items", "extras"))) {
                    Repro.trackPurchase(properties.optString("content_id"), properties.optDouble("value"), properties.optString("currency"), propertiesForTracking);
                }
                break;
            }
            case "Lead": {
                JSONObject properties = data.optJSONObject("properties");
                LeadProperties propertiesForTracking = LeadProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackLead(propertiesForTracking);
                }
                break;
            }
            case "CompleteRegistration": {
                JSONObject properties = data.optJSONObject("properties");
                CompleteRegistrationProperties propertiesForTracking = CompleteRegistrationProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_name", "value", "currency", "status", "extras"))) {
                    Repro.trackCompleteRegistration(propertiesForTracking);
                }
                break;
            }
            case "ViewContent": {
                JSONObject properties = data.optJSONObject("properties");
                ViewContentProperties propertiesForTracking = ViewContentProperties.fromJson(properties);
                if (validateProperties(properties, Arrays.asList("content_id"), Arrays.asList("content_id", "content_name", "content_category", "value", "currency", "extras"))) {
                    Repro.trackViewContent(properties.optString("content_id"), propertiesForTracking);
                }
                break;
            }
            case "Search": {
                JSONObject properties = data.optJSONObject("properties");
                SearchProperties propertiesForTracking = SearchProperties.fromJson(properties);
                if (validateProperties(properties, null, Arrays.asList("content_id", "content_category", "value", "currency", "search_string", "extras"))) {
                    Repro.trackSearch(propertiesForTracking);
                }
                break;
            }
            default:
                Log.w("trackStandardEvent: invalid event name specified");
                return false;
        }
        return true;
    }
    /**
     * Returns false only when a required key is missing, is JSON null, reads as "null" or
     * "undefined", or when a required "value" is not numeric. Unknown keys and badly typed
     * optional value or num_items only log warnings. For example, Purchase with value "abc"
     * returns false, while AddToWishlist with value "abc" still returns true.
     */
    private boolean validateProperties(JSONObject properties, List<String> requiredKeys, List<String> validKeys) {
        if(requiredKeys != null) {
            for (String requiredKey : requiredKeys) {
                if (properties.has(requiredKey)) {
                    String value = properties.optString(requiredKey);
                    if (properties.isNull(requiredKey) || "null".equals(value) || "undefined".equals(value)) {
                        Log.w(requiredKey + " must be specified.");
                        return false;
                    }
                } else {
                    Log.w("Missing required key: " + requiredKey);
                    return false;
                }
            }

            // The check uses the same Double.MIN_VALUE sentinel as the profile setters. A required
            // value that cannot be read as a double fails the whole validation.
            if(requiredKeys.contains("value") && properties.optDouble("value", Double.MIN_VALUE) == Double.MIN_VALUE) {
                Log.w("Required value 'value' type is invalid:" + properties.optString("value"));
                return false;
            }
        }

        // Unknown keys are only reported. They do not change the result.
        Iterator<String> keys = properties.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            if(!validKeys.contains(key)) {
                Log.w("Invalid property key specified: " + key);
            }
        }

        if(validKeys.contains("value")
                && properties.has("value")
                && properties.optDouble("value", Double.MIN_VALUE) == Double.MIN_VALUE) {
            Log.w("'value' type is invalid:" + properties.optString("value"));
        }
        if(validKeys.contains("num_items")
                && properties.has("num_items")
                && properties.optInt("num_items", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            Log.w("'num_items' type is invalid:" + properties.optString("num_items"));
        }

        return true;
    }

    synchronized public void callSDKMethod(String host, String data) {
        // Passes null path segments, so this overload fits the hosts that read no path:
        // closeDialog and clickCta.
        callSDKMethod(host, null, data);
    }

    // pathSegments can be null
    synchronized public void callSDKMethod(String host, List<String> pathSegments, String data) {
        // A URL without a host, such as repro:foo, yields null here and is dropped before the tap
        // flag is checked.
        if (host == null) {
            Log.v("InAppWebTracker: Passed host was null.");
            return;
        }

        // Once a close or CTA has succeeded, repeated taps and any later profile or track calls
        // for the known hosts are ignored.
        if (isSDKMethod(host) && mIsTappedButton) {
            Log.v("InAppWebTracker: Already tapped html in app button.");
            return;
        }

        try {
            switch (host) {
                case "closeDialog":
                    Log.d("HTML InApp: Close button tapped.");
                    // The flag takes whatever closeDialog reports, so a close that returns false
                    // leaves further taps enabled.
                    mIsTappedButton = mFragment.closeDialog(true);
                    break;
                case "clickCta":
                    mIsTappedButton = clickCta(new JSONObject(data));
                    break;
                case "setUserProfile":
                    if ("standard".equals(pathSegments.get(0))) {
                        setStandardUserProfile(pathSegments.get(1), new JSONObject(data));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        setCustomUserProfile(pathSegments.get(1), new JSONObject(data));
                    }
                    break;
                case "track":
                    if ("standard".equals(pathSegments.get(0))) {
                        trackStandardEvent(pathSegments.get(1), new JSONObject(data));
                    } else if ("custom".equals(pathSegments.get(0))) {
                        // Custom tracking takes the event name from the JSON "name" field, not
                        // from a second path segment.
                        trackCustomEvent(new JSONObject(data));
                    }
                    break;
                default:
                    Log.v("InAppWebTracker: Passed host name is not supported one, host name: " + host);
                    break;
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON in data, is sent to Assert, and the flag is
            // cleared so that later taps are handled again.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
            mIsTappedButton = false;
        }
    }

    /**
     * The checks run in order: the repro scheme first, then universal-link patterns, then an
     * external ACTION_VIEW intent. Returning true keeps the WebView from loading the URL itself.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (isReproScheme(uri)) {
            String host = uri.getHost();
            List<String> segments = uri.getPathSegments();
            String data = uri.getQueryParameter("data");
            callSDKMethod(host, segments, data);
            return true;
        }

        // A matching URL is consumed even when no OpenUrlCallback is registered, so it never falls
        // through to the intent below.
        if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(uri.toString())) {
            Repro.OpenUrlCallback openUrlCallback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();

            if (openUrlCallback != null) {
                openUrlCallback.onOpened(uri);
            }
            return true;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mFragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the URI, the decision goes back to the default
            // WebViewClient behaviour.
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * The String-based overload runs the same three steps. It parses the URL with Uri.parse and
     * compares the raw string against the universal-link patterns.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (isReproScheme(uri)) {
            String host = uri.getHost();
            List<String> segments = uri.getPathSegments();
            String data = uri.getQueryParameter("data");
            callSDKMethod(host, segments, data);
            return true;
        }

        if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(url)) {
            Repro.OpenUrlCallback openUrlCallback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();

            if (openUrlCallback != null) {
                openUrlCallback.onOpened(uri);
            }
            return true;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mFragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
