/*
 * Drives the ten standard event calls, custom Repro.track and the WebView bridge, then reads the
 * names, properties and extras that reach Tracker.sTmpEvents. A call that fails validation adds
 * nothing, so the exact list of names shows what was dropped. Reads by index follow call order, so
 * reordering the calls in a test means renumbering its get(n) reads.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.message.trigger.Event;
import io.repro.android.tracking.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events tracked before a session exists stay in Tracker.sTmpEvents, where these tests read them. */
@RunWith(RobolectricTestRunner.class)
public class StandardEventTrackingTest {

    /**
     * Without this reset, events and a session left by an earlier test would shift the indexes
     * read below.
     */
    @Before
    public void clear() throws Exception {
        TestSupport.resetSdkState();
    }

    /**
     * Removes the ___repro___ prefix so names compare as bare names whether they were stored
     * prefixed or not, e.g. ___repro___set_user_profile reads as set_user_profile.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Event e : Tracker.sTmpEvents) names.add(e.getName().replace("___repro___", ""));
        return names;
    }

    /**
     * Fails with an index error when nothing was kept, so it is read only after the names were
     * checked.
     */
    private static Event last() {
        return Tracker.sTmpEvents.get(Tracker.sTmpEvents.size() - 1);
    }

    @Test
    public void tenStandardEventsKeepTheirKeysAndDropExtrasThatShadowThem() throws Exception {
        // One object carries every standard key plus an extras object whose value key also names a
        // standard key, so each properties class can be seen picking only its own keys.
        JSONObject json = new JSONObject("{\"content_id\":\"c1\",\"content_name\":\"Serum\",\"content_category\":\"skin\","
                + "\"value\":12.5,\"currency\":\"JPY\",\"num_items\":2,\"status\":\"ok\",\"search_string\":\"oil\","
                + "\"service_name\":\"LINE\",\"extras\":{\"value\":1,\"color\":\"red\"}}");
        Repro.trackAddPaymentInfo(AddPaymentInfoProperties.fromJson(json));
        Repro.trackAddToCart("c1", AddToCartProperties.fromJson(json));
        Repro.trackAddToWishlist(AddToWishlistProperties.fromJson(json));
        Repro.trackCompleteRegistration(CompleteRegistrationProperties.fromJson(json));
        Repro.trackInitiateCheckout(InitiateCheckoutProperties.fromJson(json));
        Repro.trackLead(LeadProperties.fromJson(json));
        Repro.trackPurchase("c1", 12.5, "JPY", PurchaseProperties.fromJson(json));
        Repro.trackSearch(SearchProperties.fromJson(json));
        Repro.trackShare(ShareProperties.fromJson(json));
        Repro.trackViewContent("c1", ViewContentProperties.fromJson(json));

        assertEquals(Arrays.asList("add_payment_info", "add_to_cart", "add_to_wishlist", "complete_registration",
                "initiate_checkout", "lead", "purchase", "search", "share", "view_content"), names());
        // Index 6 is purchase, the seventh call; status, search_string and service_name are absent
        // because purchase does not take them.
        Map<String, Object> purchase = Tracker.sTmpEvents.get(6).getProperties();
        assertEquals(new HashMap<>(Map.of("content_id", "c1", "value", 12.5, "currency", "JPY", "content_name", "Serum",
                "content_category", "skin", "num_items", 2)), purchase);
        // Index 8 is share, which keeps service_name but not value, currency or num_items.
        assertEquals(Map.of("content_id", "c1", "content_category", "skin", "service_name", "LINE", "content_name", "Serum"),
                Tracker.sTmpEvents.get(8).getProperties());
        // Index 3 is complete_registration, keeping status, content_name, value and currency only.
        assertEquals(Map.of("status", "ok", "content_name", "Serum", "value", 12.5, "currency", "JPY"),
                Tracker.sTmpEvents.get(3).getProperties());
        // "value" is a standard key of every event here but share, so only share keeps it in extras.
        assertEquals(Map.of("color", "red"), Tracker.sTmpEvents.get(0).getExtras());
        assertEquals(Map.of("value", 1, "color", "red"), Tracker.sTmpEvents.get(8).getExtras());
    }

    @Test
    public void requiredKeysMustBeSet() {
        // Each of these five calls lacks a required value: a null content id, a null currency, an
        // unset DoubleProperty and a NaN value each refuse the whole event.
        Repro.trackAddToCart(null, null);
        Repro.trackViewContent(null, null);
        Repro.trackPurchase("c1", 1, null, null);
        Tracker.trackPurchase(new StringProperty("c1"), new DoubleProperty(), new StringProperty("JPY"), null);
        Tracker.trackPurchase(new StringProperty("c1"), new DoubleProperty(Double.NaN), new StringProperty("JPY"), null);
        assertEquals(Collections.emptyList(), names());
        // A content id alone is enough for view_content, and lead needs nothing, so both are kept
        // despite null properties.
        Repro.trackViewContent("c2", null);
        Repro.trackLead(null);
        assertEquals(Arrays.asList("view_content", "lead"), names());
        // Null properties are stored as an empty map, not as null.
        assertEquals(Map.of(), last().getProperties());
    }

    @Test
    public void customEventNamesAndPropertiesAreValidated() {
        // 192 characters is refused while 191 is kept below, so 191 is the longest accepted name.
        char[] longName = new char[192];
        Arrays.fill(longName, 'a');
        // Refused in turn: a name with the reserved prefix, the too-long name, a name of only
        // ASCII and ideographic spaces, a nested map value, a NaN value and an empty key.
        Repro.track("___repro___purchase");
        Repro.track(new String(longName));
        Repro.track(" \u3000 ");
        Repro.track("bad", Map.of("nested", Map.of("a", 1)));
        Repro.track("bad", Map.of("nan", Double.NaN));
        Repro.track("bad", Collections.singletonMap("", 1));
        assertEquals(Collections.emptyList(), names());

        Repro.track(new String(longName, 0, 191));
        Map<String, Object> properties = new HashMap<>(Map.of("s", "x", "n", 3, "d", 1.5, "b", true));
        // A null value is accepted and kept as null; Map.of cannot hold null, hence the separate
        // put.
        properties.put("null", null);
        // Leading and trailing whitespace, the ideographic space and the newline included, is
        // trimmed, so the name is kept as open cart.
        Repro.track("\u3000 open cart\n", properties);
        assertEquals(Arrays.asList(new String(longName, 0, 191), "open cart"), names());
        assertEquals(properties, last().getProperties());
    }

    @Test
    public void webViewPagesTrackStandardEventsInCamelCaseAndPrefecturesByCode() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // Tracking installs its own WebViewClient, and the URLs are fed to it directly as if the
        // page had navigated.
        Repro.startWebViewTracking(webView);
        WebViewClient client = webView.getWebViewClient();
        // The bridge takes camelCase keys such as contentId and numItems and maps them to the
        // snake_case keys of the native events; numItems 1.5 is refused like the string value.
        String[] urls = {
            "repro://trackPurchase?data={\"contentId\":\"c9\",\"properties\":{\"value\":300,\"currency\":\"JPY\","
                    + "\"numItems\":3,\"contentName\":\"Gift\",\"extras\":{\"via\":\"web\"}}}",
            // a wrong type refuses the whole event
            "repro://trackPurchase?data={\"contentId\":\"c9\",\"properties\":{\"value\":\"300\",\"currency\":\"JPY\"}}",
            "repro://trackInitiateCheckout?data={\"properties\":{\"numItems\":1.5}}",
            "repro://setUserProfile/standard/Prefecture?data={\"value\":13}",
        };
        // Every URL returns true, the refused ones too, so a refused event is consumed rather than
        // loaded.
        for (String url : urls) assertTrue(client.shouldOverrideUrlLoading(webView, url));

        assertEquals(Arrays.asList("purchase", "set_user_profile"), names());
        Event purchase = Tracker.sTmpEvents.get(0);
        // The integer 300 arrives as the double 300.0 while numItems stays the integer 3.
        assertEquals(Map.of("content_id", "c9", "value", 300.0, "currency", "JPY", "num_items", 3, "content_name", "Gift"),
                purchase.getProperties());
        assertEquals(Map.of("via", "web"), purchase.getExtras());
        // The prefecture is stored by its number, 13.
        assertEquals(13, Tracker.sTmpEvents.get(1).getProperties().get("value"));
    }
}
