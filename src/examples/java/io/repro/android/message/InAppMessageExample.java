/*
 * Runs the SDK's in-app message flow in MainActivity against a local SdkServer. The server's URL
 * goes into the app's manifest meta-data, where Config.Env reads it on each request. Two messages
 * are stored under the SDK token: a banner triggered by one event and an HTML message triggered by
 * an event property. Each message is triggered, shown and dismissed in turn. A private await
 * helper runs the main looper while the SDK's background threads work. Sending the activity to the
 * background forces an upload, and the in-app message events the server got are printed.
 */
package io.repro.android.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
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

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.cyvetec.app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

/**
 * Launches the app with a banner and an HTML message in the stand-in server's store, tracks the
 * events that trigger them, taps the banner, closes the HTML message through its page's
 * repro://closeDialog link and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageExample {

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // An app with no meta-data has a null bundle, and putString on it would throw.
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        info.metaData.putString("io.repro.android.ServerBaseUrl", server.getBaseUrl());
        // Both messages are stored under the token the app's setup gave the SDK, so the SDK's
        // message list request finds them.
        String token = Config.getToken();
        // The banner's image_url points at the server itself, so the image fetch appears in the
        // server's request paths. The wait after launch relies on that.
        server.messages.putMessage(token, new JSONObject("{\"id\": \"101\", \"variant_group_id\": \"1\","
                + " \"kind\": \"banner\", \"trigger\": {\"type\": \"event\", \"event_name\": \"open_sale\"},"
                + " \"panels\": [{\"body\": \"Spring sale: 20% off today\", \"body_text_color\": \"#FFFFFF\","
                + " \"window_background_color\": \"#1565C0\", \"image_url\": \"" + server.getBaseUrl()
                + "/images/40x40/FF8800.png\", \"buttons\": [{\"label\": \"Open\","
                + " \"url\": \"cyvetecapp://fanclmembers/sale\"}]}]}"));
        // The trigger compares the count property of view_news against 3 with more_than_or_equal.
        server.messages.putMessage(token, new JSONObject("{\"id\": \"102\", \"variant_group_id\": \"2\","
                + " \"kind\": \"html\", \"trigger\": {\"type\": \"event_property\", \"event_name\": \"view_news\","
                + " \"property_name\": \"count\", \"property_value\": \"3\", \"operator\": \"more_than_or_equal\"},"
                + " \"panels\": [{}]}"));
        // Stores the markup for message 102, including the close link that is followed further on.
        server.messages.putHtmlMessage(token, "102", "<html><body><h1>News {{encoded_id}}</h1>"
                + "<a href=\"repro://closeDialog\">Close</a></body></html>", new JSONObject("{\"campaign\": \"news\"}"));

        // setup() takes the activity through create, start and resume, which starts the SDK's
        // message fetch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // Waits until the banner image was requested, so the message list has been loaded before
        // any event is tracked.
        await(() -> server.messages.getRequestPaths().contains("/images/40x40/FF8800.png"));
        System.out.println("[message] server served " + server.messages.getRequestPaths());

        Repro.track("open_sale");
        await(() -> shadowOf(app).getLatestPopupWindow() != null);
        // Advances the paused main looper's clock by 700 ms, running every task scheduled within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The resource ids are resolved by name through Utils.RID.
        View banner = popup.getContentView().findViewById(Utils.RID(activity, "io_repro_android_activity_message_mini_wrapper", "id"));
        TextView title = banner.findViewById(Utils.RID(activity, "io_repro_android_message_title", "id"));
        System.out.println("[message] banner shows \"" + title.getText() + "\"");
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on the banner.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Robolectric records the intent of the activity the tap started, and its action and data
        // are printed.
        Intent action = shadowOf(activity).getNextStartedActivity();
        System.out.println("[message] tap opened " + action.getAction() + " " + action.getData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("[message] banner closed: " + !popup.isShowing());

        // count is 5, and 5 is at least 3, so message 102's trigger matches. The Object cast makes
        // singletonMap a Map<String, Object>.
        Repro.track("view_news", java.util.Collections.singletonMap("count", (Object) 5));
        String tag = HtmlMessageFragment.class.getCanonicalName();
        // The view is created after the fragment is added, so both must exist before the WebView
        // is used.
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        HtmlMessageFragment html = (HtmlMessageFragment) activity.getFragmentManager().findFragmentByTag(tag);
        WebView webView = (WebView) html.getView();
        System.out.println("[message] HTML message loaded " + shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // Robolectric's WebView renders nothing, so the client's URL hook is called directly, as a
        // click on the close link would do.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "repro://closeDialog");
        // Runs the main-looper work queued by the close, so the fragment lookup below sees its
        // removal.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[message] HTML message closed: " + (activity.getFragmentManager().findFragmentByTag(tag) == null));

        // Pausing and stopping the activity sends the app to the background. The SDK then records
        // a move-to-background event and uploads its events.
        controller.pause().stop();
        await(() -> server.getUploadedEvents().toString().contains("___repro___move_to_background"));
        for (JSONObject event : server.getUploadedEvents()) {
            // optString gives an empty string for an event without a name, so such events are
            // skipped.
            if (event.optString("name").contains("in_app_message")) {
                System.out.println("[message] server received " + event);
            }
        }
        server.stop();
    }

    /** Runs the main looper until the SDK's threads make the condition true, for up to 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s. Past it, the AssertionError fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling first lets main-looper tasks posted by SDK threads run. Without it, a
            // condition that depends on main-thread work would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
