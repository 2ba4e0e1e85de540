/*
 * Checks the app's wiring under Robolectric. Startup sets the Repro token, and the Adjust config
 * follows the environment string resource. The "native_bridge" channel answers two methods. Deep
 * links, at launch or in new intents, either go to Dart or wait in pendingDeepLink. The messaging
 * service passes a new FCM token to Repro. dart() registers handlers on the activity engine's
 * messenger in place of Dart, and recorder() turns each result callback into a string for
 * comparison.
 */
package jp.co.cyvetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import io.flutter.plugin.common.MethodChannel;
import io.repro.android.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Activities are only created, never resumed, so that no Repro session starts and outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String LINK = "cyvetecapp://fanclmembers/card?id=1";

    /** Plays Dart: listens on a channel of the activity's engine and records what arrives. */
    private static MethodChannel dart(MainActivity activity, String channel, List<String> received) {
        MethodChannel ch = new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartMessenger(), channel);
        // Records "method arguments" and never answers the result, since the native side only
        // sends to it here.
        ch.setMethodCallHandler((call, result) -> received.add(call.method + " " + call.arguments));
        return ch;
    }

    /**
     * Each outcome becomes "name success value", "name error code" or "name notImplemented".
     */
    private static MethodChannel.Result recorder(List<String> results, String name) {
        return new MethodChannel.Result() {
            public void success(Object r) { results.add(name + " success " + r); }
            public void error(String code, String message, Object details) { results.add(name + " error " + code); }
            public void notImplemented() { results.add(name + " notImplemented"); }
        };
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startSetsUpReproAndAdjustBySetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.repro_api_key), Config.getToken());
        AdjustConfig config = Adjust.getConfig();
        // With the default resources the config uses the sandbox environment and VERBOSE logging.
        assertEquals(Arrays.asList(app.getString(R.string.adjust_app_token), "sandbox", LogLevel.VERBOSE),
                Arrays.asList(config.appToken, config.environment, config.logLevel));

        Resources res = app.getResources();
        // These resources differ only in giving "prd" for R.string.environment.
        Resources prdRes = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.environment ? "prd" : super.getString(id);
            }
        };
        MyApplication prd = new MyApplication();
        // attachBaseContext is protected, so it is called by reflection to give a second
        // MyApplication a base whose getResources returns prdRes.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(prd, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return prdRes;
            }
        });
        // onCreate calls Adjust.onCreate again, which replaces the kept config, so getConfig now
        // gives production and INFO.
        prd.onCreate();
        assertEquals(Arrays.asList("production", LogLevel.INFO),
                Arrays.asList(Adjust.getConfig().environment, Adjust.getConfig().logLevel));
    }

    @Test
    public void bridgeAnswersRegisterNotificationAndAdjustSetUpOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        MethodChannel bridge = dart(activity, "native_bridge", new ArrayList<>());
        List<String> results = new ArrayList<>();
        bridge.invokeMethod("registerNotification", null, recorder(results, "registerNotification"));
        bridge.invokeMethod("adjustSetUp", "token", recorder(results, "adjustSetUp"));
        bridge.invokeMethod("somethingElse", null, recorder(results, "somethingElse"));
        // Only the two known methods answer; somethingElse leaves no entry of any kind, not even
        // notImplemented.
        assertEquals(Arrays.asList("registerNotification success null", "adjustSetUp success null"), results);
    }

    @Test
    public void launchLinkGoesToDartOrWaitsInPendingDeepLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view(LINK)).create().get();
        List<String> received = new ArrayList<>();
        dart(activity, "native_bridge", received);
        // The launch link reaches Dart as adjustDeepLinkCallback with the URL and is not kept
        // pending.
        assertEquals(Arrays.asList("adjustDeepLinkCallback " + LINK), received);
        assertNull(activity.pendingDeepLink);

        // A news link is not sent to the bridge; it waits in pendingDeepLink.
        activity = Robolectric.buildActivity(MainActivity.class, view("cyvetecapp://news/1")).create().get();
        received.clear();
        dart(activity, "native_bridge", received);
        assertEquals(Arrays.asList(), received);
        assertEquals("cyvetecapp://news/1", activity.pendingDeepLink);
    }

    @Test
    public void afterStateRestoreNextNewIntentReachesSuperclassThreeSecondsLater() {
        // Creating with a saved Bundle and restoring instance state puts the activity in its
        // restored state before the new intent arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create(new Bundle()).restoreInstanceState(new Bundle());
        MainActivity activity = controller.get();
        List<String> bridge = new ArrayList<>();
        List<String> navigation = new ArrayList<>();
        dart(activity, "native_bridge", bridge);
        dart(activity, "flutter/navigation", navigation);

        // The bridge hears of the link at once, and it becomes the activity's intent.
        controller.newIntent(view(LINK));
        assertEquals(Arrays.asList("adjustDeepLinkCallback " + LINK), bridge);
        assertEquals(LINK, activity.getIntent().getDataString());
        // Nothing reaches flutter/navigation at 2999 ms, and it arrives after one more ms, so the
        // delay is 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(Arrays.asList(), navigation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("pushRouteInformation " + LINK), navigation);

        // This second intent reaches navigation with no idling, so only the first intent after the
        // restore is delayed; its link is also kept in pendingDeepLink.
        controller.newIntent(view("cyvetecapp://news/2"));
        assertEquals(Arrays.asList("pushRouteInformation " + LINK, "pushRouteInformation cyvetecapp://news/2"), navigation);
        assertEquals("cyvetecapp://news/2", activity.pendingDeepLink);
    }

    @Test
    public void fcmTokenIsRegisteredWithRepro() {
        // setupService creates the service; onNewToken should store the token as Repro's push
        // registration id.
        Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Config.getPushRegistrationID());
    }
}
