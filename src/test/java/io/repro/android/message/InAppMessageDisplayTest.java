/*
 * Shows each message type end to end: messages are stored on an SdkServer, an Activity started
 * with Robolectric makes the SDK download the list and its images, Repro.track fires the trigger,
 * and the test then waits for the fragment or popup, taps it and checks the opened URL and the
 * uploaded events. The SDK works on its own threads, so checks after a track call poll through
 * MessageTestSupport.await instead of asserting at once. A new server serves each test and is
 * stopped after the activity controller is torn down.
 */
package io.repro.android.message;

import static io.repro.android.message.MessageTestSupport.await;
import static io.repro.android.message.MessageTestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.repro.android.Config;
import io.repro.android.Repro;
import io.repro.android.Utils;
import io.repro.android.message.data.SilverEggIntegration;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

/** Each kind of message shown by a tracked event, and the rules of choosing one. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageDisplayTest {

    private SdkServer server;
    private ActivityController<Activity> controller;
    private Activity activity;

    /**
     * A new server per test keeps stored messages and recorded request paths from leaking between
     * tests.
     */
    @Before
    public void startServer() throws Exception {
        server = MessageTestSupport.startServer();
    }

    @After
    public void stop() throws Exception {
        // The controller is null if launch was not reached.
        if (controller != null) {
            MessageTestSupport.stop(controller);
        }
        server.stop();
    }

    /** Stores the messages, starts the app and waits until the list's background download asked for the path. */
    private void launch(String downloadedPath, JSONObject... messages) throws Exception {
        // Stored first, because the wait below counts on the download that starting the activity
        // sets off.
        for (JSONObject message : messages) {
            server.messages.putMessage(Config.getToken(), message);
        }
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // The path is an image of a stored message or the HTML API, so seeing it requested shows
        // the list was fetched.
        await(downloadedPath, () -> server.messages.getRequestPaths().contains(downloadedPath));
    }

    /**
     * An absolute URL on the test server, so image downloads are answered and recorded there.
     */
    private String image(String path) {
        return server.getBaseUrl() + path;
    }

    /**
     * Fragments are tagged with their class's canonical name; the wait also needs the view,
     * because callers read it at once.
     */
    private <T extends Fragment> T awaitFragment(Class<T> type) throws Exception {
        String tag = type.getCanonicalName();
        await(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return type.cast(activity.getFragmentManager().findFragmentByTag(tag));
    }

    private void awaitGone(Class<?> type) throws Exception {
        await("closed", () -> activity.getFragmentManager().findFragmentByTag(type.getCanonicalName()) == null);
    }

    /**
     * Utils.RID looks up the SDK's view ids by resource name and type id.
     */
    private View view(View root, String name) {
        return root.findViewById(Utils.RID(activity, name, "id"));
    }

    /**
     * Expected strings follow the uploaded form name {properties} {message fields}, and a prefix
     * is enough to match.
     */
    private void awaitUploaded(String text) throws Exception {
        await(text, () -> MessageTestSupport.uploaded(server).toString().contains(text));
    }

    /**
     * Takes the next started intent off the queue, so each call sees a new one; with none started
     * it returns null and getData fails.
     */
    private Uri opened() {
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    @Test
    public void bannerShowsItsBodyAndATapOpensItsUrl() throws Exception {
        // The banner uses body text, text color and one button; launch waits for its image.
        launch("/images/40x40/ff0000.png", message("b1", "banner", "open_sale", "{\"body\": \"Sale today\","
                + " \"body_text_color\": \"#00FF00\", \"image_url\": \"" + image("/images/40x40/ff0000.png")
                + "\", \"buttons\": [{\"label\": \"Go\", \"url\": \"app://sale\"}]}"));
        Repro.track("open_sale");
        await("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Advancing the main looper 700 ms runs the banner's delayed main-thread work before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View banner = view(popup.getContentView(), "io_repro_android_activity_message_mini_wrapper");
        TextView title = (TextView) view(banner, "io_repro_android_message_title");
        assertEquals("Sale today", title.getText().toString());
        // #00FF00 is read with full alpha, giving 0xFF00FF00.
        assertEquals(0xFF00FF00, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, banner.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP 50 ms later at the same point (5, 5) makes a tap.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Uri.parse("app://sale"), opened());
        // Another 500 ms lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(popup.isShowing());
        awaitUploaded("___repro___show_in_app_message {} {\"id\":\"b1\",\"variant_group_id\":\"gb1\"}");
        // The click upload carries button_index 0 and the URL with its slashes escaped.
        awaitUploaded("___repro___click_in_app_message_button {\"button_index\":0,\"url\":\"app:\\/\\/sale\"} {\"id\":\"b1\"");
    }

    @Test
    public void dialogShowsTitleBodyAndButtonsAndTheSecondButtonActs() throws Exception {
        launch("/images/64x64/00ff00.png", message("d1", "dialog", "open", "{\"title\": \"Hello\", \"body\": \"Welcome\","
                + " \"image_url\": \"" + image("/images/64x64/00ff00.png") + "\", \"buttons\": [{\"label\": \"One\","
                + " \"url\": \"app://one\"}, {\"label\": \"Two\", \"url\": \"app://two\"}]}"));
        Repro.track("open");
        View root = awaitFragment(DialogFragment.class).getView();
        assertEquals("Hello", ((TextView) view(root, "io_repro_android_message_title")).getText().toString());
        assertEquals("Welcome", ((TextView) view(root, "io_repro_android_message_body")).getText().toString());
        assertEquals("One", ((TextView) view(root, "io_repro_android_message_button_1")).getText().toString());
        // Clicking the second button opens its URL and is uploaded with button_index 1.
        view(root, "io_repro_android_message_button_2").performClick();
        assertEquals(Uri.parse("app://two"), opened());
        awaitGone(DialogFragment.class);
        awaitUploaded("___repro___show_in_app_message {} {\"id\":\"d1\"");
        awaitUploaded("___repro___click_in_app_message_button {\"button_index\":1");
    }

    @Test
    public void overlayHidesMissingButtonsAndCloses() throws Exception {
        // With no buttons in the panel the button view is GONE, and closing opens nothing.
        launch("/images/64x64/0000ff.png", message("o1", "overlay", "open", "{\"title\": \"Over\","
                + " \"image_url\": \"" + image("/images/64x64/0000ff.png") + "\"}"));
        Repro.track("open");
        View root = awaitFragment(OverlayFragment.class).getView();
        assertEquals(View.GONE, view(root, "io_repro_android_message_button_1").getVisibility());
        view(root, "io_repro_android_message_close").performClick();
        awaitGone(OverlayFragment.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitUploaded("___repro___show_in_app_message {} {\"id\":\"o1\"");
    }

    @Test
    public void imageOnlyDialogShowsTheImageAndATapActs() throws Exception {
        launch("/images/30x20/ffff00.png", message("i1", "dialog_image_only", "open", "{\"image_url\": \""
                + image("/images/30x20/ffff00.png") + "\", \"buttons\": [{\"url\": \"app://image\"}]}"));
        Repro.track("open");
        View image = view(awaitFragment(DialogImageOnlyFragment.class).getView(), "io_repro_android_message_image");
        // The image loads off the main thread, so the test waits until the view holds a bitmap
        // before tapping.
        await("bitmap", () -> ((android.widget.ImageView) image).getDrawable() instanceof BitmapDrawable);
        // The image itself acts as the panel's only button.
        image.performClick();
        assertEquals(Uri.parse("app://image"), opened());
        awaitGone(DialogImageOnlyFragment.class);
    }

    private WebView awaitHtml() throws Exception {
        // The HTML fragment's root view is the WebView itself.
        return (WebView) awaitFragment(HtmlMessageFragment.class).getView();
    }

    private static void tap(WebView webView, String url) {
        // Goes through the client the SDK set on the WebView, as a link on the page would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void htmlMessageLoadsRenderedMarkupAndItsCtaActs() throws Exception {
        // The stored template has {{encoded_id}} and {{token}} placeholders, plus properties that
        // come back with the show event.
        server.messages.putHtmlMessage(Config.getToken(), "h1", "<p>{{encoded_id}} for {{token}}</p>",
                new JSONObject("{\"campaign\": \"spring\"}"));
        launch("/v1/html_messages", message("h1", "html", "open", "{\"buttons\": [{\"url\": \"app://cta1\"}]}"));
        Repro.track("open");
        WebView webView = awaitHtml();
        // Placeholders come back filled with h1 and the token, and the base URL carries
        // encoded_id.
        assertEquals("<p>h1 for " + Config.getToken() + "</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals("h1", Uri.parse(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl).getQueryParameter("encoded_id"));
        tap(webView, "repro://clickCta?data=" + Uri.encode("{\"ctaNumber\": 1}"));
        assertEquals(Uri.parse("app://cta1"), opened());
        awaitGone(HtmlMessageFragment.class);
        awaitUploaded("___repro___show_in_app_message {\"campaign\":\"spring\"} {\"id\":\"h1\"");
    }

    @Test
    public void silverEggMessageNeedsTheCookieShowsRecommendationsAndForwardsTaps() throws Exception {
        // The cookie is cleared so the first trigger lacks it; the product key P9 shows up in the
        // recommended items, e.g. P9-rec2.
        SilverEggIntegration.setCookie(null);
        SilverEggIntegration.setProdKey("P9");
        server.messages.putHtmlMessage(Config.getToken(), "s1", "items={{silver_egg_recommendation}}", null);
        // s2 is not triggered by open; its image gives launch a path to wait for.
        launch("/images/7x7/abcdef.png", message("s1", "html", "open",
                "{\"service_name\": \"silver_egg\", \"spec_id\": \"sp1\", \"item_num\": 2}"),
                message("s2", "dialog", "never", "{\"image_url\": \"" + image("/images/7x7/abcdef.png") + "\"}"));
        Repro.track("open");
        // Without the cookie the first trigger only logs and shows nothing.
        await("no cookie", () -> MessageTestSupport.logged("required parameters for Silver Egg have not been set"));
        SilverEggIntegration.setCookie("ck");
        Repro.track("open");
        WebView webView = awaitHtml();
        // substring(6) drops the six characters of items=, leaving the recommendation JSON.
        JSONObject recommendation = new JSONObject(shadowOf(webView).getLastLoadDataWithBaseURL().data.substring(6));
        assertEquals("sp1", recommendation.getString("spec"));
        assertEquals("P9-rec2", recommendation.getJSONArray("items").getJSONObject(1).getString("prod"));
        // Exactly one recommend request, so the refused first trigger asked for none.
        assertEquals(1, java.util.Collections.frequency(server.messages.getRequestPaths(), "/silver_egg/recommend"));

        // A product and cref with no ctaNumber closes the message and forwards the tap with the
        // cookie and spec_id.
        tap(webView, "repro://clickCta?data=" + Uri.encode("{\"silverEggProd\": \"P9-rec2\", \"silverEggCref\": \"c2\"}"));
        awaitGone(HtmlMessageFragment.class);
        await("forward", () -> server.messages.getSilverEggForwards().size() == 1);
        Map<String, String> forward = server.messages.getSilverEggForwards().get(0);
        assertEquals("ck/sp1/P9-rec2/c2", forward.get("cookie") + "/" + forward.get("spec") + "/"
                + forward.get("prod") + "/" + forward.get("cref"));
        // Set back to null for the tests that follow.
        SilverEggIntegration.setCookie(null);
    }

    @Test
    public void controlGroupIsRecordedAsShownWithoutAView() throws Exception {
        // A control group message uploads a show event yet displays nothing, so the later dialog
        // can still appear on this activity.
        launch("/images/8x8/123456.png", message("c1", "control_group", "open", "{\"image_url\": \""
                + image("/images/8x8/123456.png") + "\"}"), message("c2", "dialog", "next", "{}"));
        Repro.track("open");
        awaitUploaded("___repro___show_in_app_message {} {\"id\":\"c1\"");
        Repro.track("next");
        awaitFragment(DialogFragment.class);
    }

    @Test
    public void firstTriggeredWinsFailedImagesAreSkippedAndAnActivityShowsOneAtATime() throws Exception {
        // f1's image is not on the server, so f1 is skipped and f2 is shown; launch waits for f3's
        // image.
        launch("/images/9x9/0000ff.png",
                message("f1", "dialog", "sale", "{\"title\": \"broken\", \"image_url\": \"" + image("/images/none.png") + "\"}"),
                message("f2", "dialog", "sale", "{\"title\": \"first\", \"image_url\": \"" + image("/images/9x9/00ff00.png") + "\"}"),
                message("f3", "overlay", "sale", "{\"title\": \"second\", \"image_url\": \"" + image("/images/9x9/0000ff.png") + "\"}"));
        Repro.track("sale");
        DialogFragment first = awaitFragment(DialogFragment.class);
        assertEquals("first", ((TextView) view(first.getView(), "io_repro_android_message_title")).getText().toString());

        // While f2 is on screen the next sale trigger is refused for f3 and logged, and no overlay
        // appears.
        Repro.track("sale");
        await("f3 refused", () -> MessageTestSupport.logged("other in-app message is displaying on this activity, existing in-app id: f2"));
        assertNull(activity.getFragmentManager().findFragmentByTag(OverlayFragment.class.getCanonicalName()));

        // Once f2 is closed, a third trigger shows f3.
        view(first.getView(), "io_repro_android_message_close").performClick();
        awaitGone(DialogFragment.class);
        Repro.track("sale");
        View second = awaitFragment(OverlayFragment.class).getView();
        assertEquals("second", ((TextView) view(second, "io_repro_android_message_title")).getText().toString());
    }
}
