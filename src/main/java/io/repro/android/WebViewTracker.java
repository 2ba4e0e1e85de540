/*
 * Wraps an app's WebViewClient so that pages shown in a WebView can call the SDK by navigating to
 * URLs with the repro scheme. Every other callback is passed to the wrapped client, or to the
 * WebViewClient default when none was given. Both shouldOverrideUrlLoading overloads check the
 * scheme first; matching URLs are consumed and routed by host name through callSDKMethod to one
 * tracking or user-profile method, with a JSON payload taken from the data query parameter. Each
 * of those methods checks OptInStatus before doing anything, then validates the payload and logs
 * rather than throws when input is rejected.
 */
package io.repro.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.tracking.WebViewStandardEventPropertiesConverter;
import io.repro.android.tracking.WebViewStandardEventPropertiesConverter.ConvertException;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewTracker extends WebViewClient {
    /**
     * Client the app had installed before this tracker; null means every callback falls back to
     * the WebViewClient default implementation.
     */
    private final WebViewClient mClient;

    private static String REPRO_SCHEME = "repro";

    /**
     * The client may be null; each callback checks for that on every call instead of this
     * constructor substituting a default.
     */
    public WebViewTracker(final WebViewClient client) {
        super();
        mClient = client;
    }

    /**
     * Each pass-through callback follows the same shape: use the superclass behaviour when no
     * client was wrapped, otherwise hand the call on unchanged so the app's own handling keeps
     * working.
     */
    @Override
    public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
        if (mClient == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
            return;
        }
        mClient.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        if (mClient == null) {
            super.onFormResubmission(view, dontResend, resend);
            return;
        }
        mClient.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onLoadResource(final WebView view, final String url) {
        if (mClient == null) {
            super.onLoadResource(view, url);
            return;
        }
        mClient.onLoadResource(view, url);
    }

    /**
     * This callback and the other NewApi-suppressed ones exist only on newer API levels; the
     * annotation silences lint's API check for the super and delegate calls.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPageCommitVisible(final WebView view, final String url) {
        if (mClient == null) {
            super.onPageCommitVisible(view, url);
            return;
        }
        mClient.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        if (mClient == null) {
            super.onPageFinished(view, url);
            return;
        }
        mClient.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        if (mClient == null) {
            super.onPageStarted(view, url, favicon);
            return;
        }
        mClient.onPageStarted(view, url, favicon);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
        if (mClient == null) {
            super.onReceivedClientCertRequest(view, request);
            return;
        }
        mClient.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
                                final String failingUrl) {
        if (mClient == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            return;
        }
        mClient.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                          final String host, final String realm) {
        if (mClient == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }
        mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request,
                                    final WebResourceResponse errorResponse) {
        if (mClient == null) {
            super.onReceivedHttpError(view, request, errorResponse);
            return;
        }
        mClient.onReceivedHttpError(view, request, errorResponse);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedLoginRequest(final WebView view, final String realm, final String account,
                                       final String args) {
        if (mClient == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
            return;
        }
        mClient.onReceivedLoginRequest(view, realm, account, args);
    }

    /**
     * The SSL decision is left entirely to the wrapped client or the default, so the tracker never
     * proceeds or cancels the handler on its own.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                                   final SslError error) {
        if (mClient == null) {
            super.onReceivedSslError(view, handler, error);
            return;
        }
        mClient.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
        if (mClient == null) {
            super.onScaleChanged(view, oldScale, newScale);
            return;
        }
        mClient.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onTooManyRedirects(final WebView view, final Message dontResend, final Message resend) {
        if (mClient == null) {
            super.onTooManyRedirects(view, dontResend, resend);
            return;
        }
        mClient.onTooManyRedirects(view, dontResend, resend);
    }

    @Override
    public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
        if (mClient == null) {
            super.onUnhandledKeyEvent(view, event);
            return;
        }
        mClient.onUnhandledKeyEvent(view, event);
    }

    /**
     * Request interception is passed on untouched; the repro scheme is handled only in
     * shouldOverrideUrlLoading, not here.
     */
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        if (mClient == null) {
            return super.shouldInterceptRequest(view, request);
        }
        return mClient.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
        if (mClient == null) {
            return super.shouldOverrideKeyEvent(view, event);
        }
        return mClient.shouldOverrideKeyEvent(view, event);
    }

    /**
     * String overload used by older WebView versions; it handles repro URLs the same way as the
     * WebResourceRequest overload so both paths behave alike.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final Uri uri = Uri.parse(url);
        if (isCallingSDKMethod(uri)) {
            final String action = uri.getHost();
            final String data = uri.getQueryParameter("data");
            final List<String> paths = uri.getPathSegments();
            callSDKMethod(view, action, data, paths);
            // Returning true tells the WebView not to load the URL, so an SDK call never replaces
            // the current page, even when the action is unknown or fails.
            return true;
        }
        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        return mClient.shouldOverrideUrlLoading(view, url);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        if (mClient == null) {
            super.onReceivedError(view, request, error);
            return;
        }
        mClient.onReceivedError(view, request, error);
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if (mClient == null) {
            return super.shouldInterceptRequest(view, url);
        }
        return mClient.shouldInterceptRequest(view, url);
    }

    /**
     * WebResourceRequest overload, added in API 24 (Build.VERSION_CODES.N); it reads the already
     * parsed Uri from the request and shares the same interception logic.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (isCallingSDKMethod(uri)) {
            final String action = uri.getHost();
            final String data = uri.getQueryParameter("data");
            final List<String> paths = uri.getPathSegments();
            callSDKMethod(view, action, data, paths);
            return true;
        }
        if (mClient == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        return mClient.shouldOverrideUrlLoading(view, request);
    }

    /**
     * A Uri without a scheme yields null, which equals rejects, so relative URLs are passed on
     * normally.
     */
    private boolean isCallingSDKMethod(final Uri uri) {
        final String scheme = uri.getScheme();
        return REPRO_SCHEME.equals(scheme);
    }

    /**
     * Dispatches on the URL host. Any exception is caught here, including a JSONException from a
     * malformed payload or a missing required field, and the NullPointerException a switch on a
     * null host throws. An action with no matching case does nothing at all. Only setUserProfile
     * uses the path segments.
     */
    private void callSDKMethod(final WebView view, final String action, final String data, final List<String> paths) {
        try {
            switch (action) {
                case "track":
                    track(new JSONObject(data));
                    break;
                case "trackViewContent":
                    trackViewContent(new JSONObject(data));
                    break;
                case "trackSearch":
                    trackSearch(new JSONObject(data));
                    break;
                case "trackAddToCart":
                    trackAddToCart(new JSONObject(data));
                    break;
                case "trackAddToWishlist":
                    trackAddToWishlist(new JSONObject(data));
                    break;
                case "trackInitiateCheckout":
                    trackInitiateCheckout(new JSONObject(data));
                    break;
                case "trackAddPaymentInfo":
                    trackAddPaymentInfo(new JSONObject(data));
                    break;
                case "trackPurchase":
                    trackPurchase(new JSONObject(data));
                    break;
                case "trackShare":
                    trackShare(new JSONObject(data));
                    break;
                case "trackLead":
                    trackLead(new JSONObject(data));
                    break;
                case "trackCompleteRegistration":
                    trackCompleteRegistration(new JSONObject(data));
                    break;
                case "setUserProfile":
                    setUserProfile(paths, new JSONObject(data));
                    break;
            }
        } catch (final Exception e) {
            // Failures are reported through Assert instead of being rethrown, so an error never
            // escapes into the WebView callback.
            Assert.assertFailed("Failed to call SDK method via WebView", e);
        }
    }

    /**
     * The event name is required: getString throws JSONException when it is missing, which ends in
     * the catch of callSDKMethod. Properties are optional; optJSONObject gives null when absent or
     * not an object.
     */
    private void track(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling track method via WebView: end user opted out.");
            return;
        }

        final String name = dataObject.getString("name");
        final JSONObject properties = dataObject.optJSONObject("properties");
        Tracker.track(name, properties);
        Log.i("WebView: track " + name + " with " + properties);
    }

    /**
     * contentId is read from the top level of the payload and properties from its own key; get
     * throws JSONException when properties is absent, which goes to callSDKMethod, while a
     * conversion failure only logs here.
     */
    private void trackViewContent(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackViewContent method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackViewContent(
                    WebViewStandardEventPropertiesConverter.getStringProperty(dataObject, "contentId"),
                    WebViewStandardEventPropertiesConverter.convertToViewContentProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            // ConvertException means the payload was present but had the wrong shape; the event is
            // dropped and nothing reaches Tracker.
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Search, wishlist, checkout, payment info, share, lead and registration events all take only
     * the converted properties object, with no top-level contentId.
     */
    private void trackSearch(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackSearch method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackSearch(
                    WebViewStandardEventPropertiesConverter.convertToSearchProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Same layout as trackViewContent: contentId at the top level, remaining fields converted from
     * properties.
     */
    private void trackAddToCart(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToCart method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddToCart(
                    WebViewStandardEventPropertiesConverter.getStringProperty(dataObject, "contentId"),
                    WebViewStandardEventPropertiesConverter.convertToAddToCartProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackAddToWishlist(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddToWishlist method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddToWishlist(
                    WebViewStandardEventPropertiesConverter.convertToAddToWishlistProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackInitiateCheckout(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackInitiateCheckout method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackInitiateCheckout(
                    WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackAddPaymentInfo(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackAddPaymentInfo method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackAddPaymentInfo(
                    WebViewStandardEventPropertiesConverter.convertToAddPaymentInfoProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    /**
     * Unlike the other events, value and currency are read from inside the properties object,
     * while contentId stays at the top level. For
     * {"contentId":"c1","properties":{"value":9.5,"currency":"JPY"}} the call receives "c1", 9.5
     * and "JPY". Any of the four converter calls can raise ConvertException.
     */
    private void trackPurchase(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackPurchase method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackPurchase(
                    WebViewStandardEventPropertiesConverter.getStringProperty(dataObject, "contentId"),
                    WebViewStandardEventPropertiesConverter.getDoubleProperty(dataObject.get("properties"), "value"),
                    WebViewStandardEventPropertiesConverter.getStringProperty(dataObject.get("properties"), "currency"),
                    WebViewStandardEventPropertiesConverter.convertToPurchaseProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackShare(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackShare method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackShare(
                    WebViewStandardEventPropertiesConverter.convertToShareProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackLead(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackLead method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackLead(
                    WebViewStandardEventPropertiesConverter.convertToLeadProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void trackCompleteRegistration(final JSONObject dataObject) throws JSONException {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling trackCompleteRegistration method via WebView: end user opted out.");
            return;
        }

        try {
            Tracker.trackCompleteRegistration(
                    WebViewStandardEventPropertiesConverter.convertToCompleteRegistrationProperties(dataObject.get("properties"))
            );
        } catch (ConvertException e) {
            Log.e("Didn't track standard event: " + e.getMessage());
        }
    }

    private void setUserProfile(List<String> paths, final JSONObject dataObject) {
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore calling setUserProfile method via WebView: end user opted out.");
            return;
        }
        if (paths.size() != 2) {
            Log.w("setUserProfile: invalid path segments");
            return;
        }
        final String profileType = paths.get(0);
        final String type = paths.get(1);
        // "standard" selects the fixed profile fields, "custom" selects key/value entries; the
        // comparison is case-sensitive.
        if ("standard".equals(profileType)) {
            setStandardUserProfile(type, dataObject);
        } else if ("custom".equals(profileType)) {
            setCustomUserProfile(type, dataObject);
        } else {
            Log.w("setUserProfile: invalid type specified " + profileType);
        }
    }

    /**
     * The string form of value is read once up front; it is the actual value only for EmailAddress
     * and is otherwise used just in log messages.
     */
    private void setStandardUserProfile(final String type, final JSONObject dataObject) {
        String value = dataObject.optString("value", "");
        switch (type) {
            case "EmailAddress":
                // A missing value becomes "" through the fallback, so an absent and an empty
                // address are both rejected.
                if (value.isEmpty()) {
                    Log.w("setStandardUserProfile/EmailAddress: invalid value");
                    return;
                }
                Repro.setUserEmailAddress(value);
                break;
            case "Age": {
                // optInt returns the fallback when value is missing or not numeric, so
                // Integer.MIN_VALUE marks invalid input; a literal value equal to it is rejected
                // the same way.
                int intValue = dataObject.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Age: invalid value " + value);
                    return;
                }
                Repro.setUserAge(intValue);
                break;
            }
            case "Prefecture": {
                int intValue = dataObject.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return;
                }
                // The integer is a code; fromInt returns null for a code with no matching
                // prefecture, which is rejected here.
                UserProfilePrefecture prefecture = UserProfilePrefecture.fromInt(intValue);
                if (prefecture == null) {
                    Log.w("setStandardUserProfile/Prefecture: invalid value " + value);
                    return;
                }
                Repro.setUserResidencePrefecture(prefecture);
                break;
            }
            case "DateOfBirth": {
                // Value is taken as milliseconds since the epoch, the unit Date(long) expects; a
                // missing or non-numeric value yields the Long.MIN_VALUE sentinel.
                long realValue = dataObject.optLong("value", Long.MIN_VALUE);
                if (realValue == Long.MIN_VALUE) {
                    Log.w("setStandardUserProfile/DateOfBirth: invalid date value " + value);
                    return;
                }
                Repro.setUserDateOfBirth(new Date(realValue));
                break;
            }
            case "Gender": {
                int intValue = dataObject.optInt("value", Integer.MIN_VALUE);
                if (intValue == Integer.MIN_VALUE) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return;
                }
                // Same two-step check as Prefecture: first a number must be present, then it must
                // map to a known gender code.
                UserProfileGender gender = UserProfileGender.fromInt(intValue);
                if (gender == null) {
                    Log.w("setStandardUserProfile/Gender: invalid value " + value);
                    return;
                }
                Repro.setUserGender(gender);
                break;
            }
            default:
                Log.w("setStandardUserProfile: invalid type specified " + type);
                break;
        }
    }

    /**
     * The key is checked before the type, so a payload without a key is rejected with the key
     * message even when the type is unknown. The value string is read only for log messages.
     */
    private void setCustomUserProfile(final String type, final JSONObject dataObject) {
        String key = dataObject.optString("key", null);
        String value = dataObject.optString("value", "");
        if (key == null) {
            Log.w("setCustomUserProfile/" + type + ": the key was given null");
            return;
        }
        switch (type) {
            case "string": {
                // A null fallback, rather than "", lets an empty string be stored as a valid value
                // while a missing one is rejected.
                String realValue = dataObject.optString("value", null);
                if (realValue == null) {
                    Log.w("setCustomUserProfile/string: key or value was given null");
                    return;
                }
                Repro.setStringUserProfile(key, realValue);
                break;
            }
            case "int": {
                // Example: {"key":"points","value":10} stores 10 under "points"; a missing or
                // non-numeric value gives the Integer.MIN_VALUE sentinel and is rejected.
                int realValue = dataObject.optInt("value", Integer.MIN_VALUE);
                if (realValue == Integer.MIN_VALUE) {
                    Log.w("setCustomUserProfile/int: invalid value " + value);
                    return;
                }
                Repro.setIntUserProfile(key, dataObject.optInt("value"));
                break;
            }
            case "double": {
                // optDouble returns the Double.MIN_VALUE fallback when value is missing or cannot
                // be read as a number, and that sentinel is what gets rejected.
                double realValue = dataObject.optDouble("value", Double.MIN_VALUE);
                if (realValue == Double.MIN_VALUE) {
                    Log.w("setCustomUserProfile/double: invalid value " + value);
                    return;
                }
                Repro.setDoubleUserProfile(key, realValue);
                break;
            }
            case "date": {
                // Dates are milliseconds since the epoch, as in DateOfBirth, and use the same
                // Long.MIN_VALUE sentinel for a missing or non-numeric value.
                long realValue = dataObject.optLong("value", Long.MIN_VALUE);
                if (realValue == Long.MIN_VALUE) {
                    Log.w("setCustomUserProfile/date: invalid value " + value);
                    return;
                }
                Repro.setDateUserProfile(key, new Date(realValue));
                break;
            }
            // Type names are lowercase here, unlike the capitalised standard field names; any
            // other spelling is logged and ignored.
            default:
                Log.w("setCustomUserProfile: invalid type specified " + type);
                break;
        }
    }
}
