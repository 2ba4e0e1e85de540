package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.message.trigger.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTrackerTest {

    /**
     * Every URL and finished page the wrapped client receives, in order.
     */
    private final List<String> forwarded = new ArrayList<>();
    private WebView webView;
    private WebViewClient tracker;

    @Before
    public void trackWebView() throws Exception {
        TestSupport.resetSdkState();
        webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                forwarded.add(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                forwarded.add("finished " + url);
            }
        });
        Repro.startWebViewTracking(webView);
        tracker = shadowOf(webView).getWebViewClient();
    }

    /**
     * Uri.encode escapes the JSON's braces and quotes so it survives as one data query parameter.
     */
    private boolean open(String action, String data) {
        return tracker.shouldOverrideUrlLoading(webView, "repro://" + action + "?data=" + Uri.encode(data));
    }

    private List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (Event event : Tracker.sTmpEvents) {
            // TreeMap sorts property keys, giving a stable string such as web_event {a=1}.
            events.add(event.getName() + " " + new TreeMap<>(event.getProperties()));
        }
        return events;
    }

    @Test
    public void reproUrlsAreTrackedAndEveryOtherCallbackReachesTheWrappedClient() {
        assertTrue(open("track", "{\"name\":\"web_event\",\"properties\":{\"a\":1}}"));
        // The wrapped client answers false here and that answer comes back; the repro URL above
        // never reaches it.
        assertFalse(tracker.shouldOverrideUrlLoading(webView, "https://example.com/"));
        tracker.onPageFinished(webView, "https://example.com/");

        assertEquals(List.of("web_event {a=1}"), tracked());
        assertEquals(List.of("https://example.com/", "finished https://example.com/"), forwarded);
    }

    @Test
    public void userProfileBranchesAcceptOnlyValidValuesAndOptOutStopsEverything() {
        // Of these profile URLs only gender 9 and the custom int with a key are kept; gender 3,
        // prefecture 48, a custom int without a key and a path without a type add nothing.
        assertTrue(tracker.shouldOverrideUrlLoading(webView,
                "repro://setUserProfile/standard/Gender?data=" + Uri.encode("{\"value\":9}")));
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/standard/Gender?data=" + Uri.encode("{\"value\":3}"));
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/standard/Prefecture?data=" + Uri.encode("{\"value\":48}"));
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/custom/int?data=" + Uri.encode("{\"key\":\"k\",\"value\":5}"));
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/custom/int?data=" + Uri.encode("{\"value\":5}"));
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/custom?data=" + Uri.encode("{\"key\":\"k\",\"value\":5}"));
        // Data that is not JSON is still consumed, returning true, yet tracks nothing.
        assertTrue(open("track", "not json"));
        // Sorting keeps the assertion independent of the order the two events were kept in.
        assertEquals(List.of(
                "___repro___set_user_profile {key=___repro___gender, type=int, value=9}",
                "___repro___set_user_profile {key=k, type=int, value=5}"), sorted(tracked()));

        Tracker.clearTmpEvents();
        // Once opted out, web events, web profiles and native events are all dropped.
        OptInStatus.setOptedIn(false);
        open("track", "{\"name\":\"web_event\"}");
        tracker.shouldOverrideUrlLoading(webView, "repro://setUserProfile/custom/int?data=" + Uri.encode("{\"key\":\"k\",\"value\":5}"));
        Repro.track("native_event");
        assertEquals(List.of(), tracked());
        // resetSdkState does not restore the opt-in status, so it is set back here for later
        // tests.
        OptInStatus.setOptedIn(true);
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
