/*
 * Starts the app the way Android would and prints what the application set up. It launches
 * MainActivity with one deep link and delivers a second one to the running activity. The test acts
 * as the Dart side of the native_bridge MethodChannel and as the FCM host's new-token call. After
 * tracking a custom event and a purchase, it sends the activity to the background and waits for
 * the local SdkServer to receive the move-to-background event. It then prints each event the
 * server received.
 */
package jp.co.cyvetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;

import io.flutter.plugin.common.MethodChannel;
import io.repro.android.Config;
import io.repro.android.Repro;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

/**
 * Starts the app as Android would: Robolectric creates MyApplication from the manifest and
 * launches MainActivity with a fanclmembers deep link. The example plays Dart on native_bridge and
 * the FCM host, tracks events, sends the app to the background and prints what the stand-in
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        // This must happen before the activity starts, because the SDK reads the server URL from
        // the meta-data on each request.
        info.metaData.putString("io.repro.android.ServerBaseUrl", server.getBaseUrl());
        System.out.println("[app] " + app.getClass().getSimpleName() + " set up Repro with token " + Config.getToken()
                + ", Adjust with token " + Adjust.getConfig().appToken + " in " + Adjust.getConfig().environment
                + " at " + Adjust.getConfig().logLevel);

        // setup() takes the activity through create, start and resume, with the card deep link as
        // its launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cyvetecapp://fanclmembers/card?member=1"))).setup();
        MainActivity activity = controller.get();
        // A channel on the engine's Dart messenger, under the same name, lets the test stand on
        // the Dart end of native_bridge. Calls from native code reach the handler, and
        // invokeMethod calls the native side.
        MethodChannel bridge = new MethodChannel(activity.getFlutterEngine().getDartExecutor().getDartMessenger(), "native_bridge");
        bridge.setMethodCallHandler((call, result) ->
                System.out.println("[dart] got " + call.method + "(" + call.arguments + ")"));
        bridge.invokeMethod("registerNotification", null, printer("registerNotification"));
        bridge.invokeMethod("adjustSetUp", null, printer("adjustSetUp"));
        // newIntent hands the coupon link to the already-running activity instead of launching a
        // new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyvetecapp://fanclmembers/coupon?id=7")));

        // The printed registration ID is read back from Config's preferences, so it shows whether
        // onNewToken passed the token on.
        Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken("example-fcm-token");
        System.out.println("[fcm] onNewToken -> Repro push registration ID " + Config.getPushRegistrationID());

        Repro.track("view_member_card", Map.of("rank", "gold", "points", 1200));
        Repro.trackPurchase("sku-42", 3980, "JPY", null);
        controller.pause().stop();
        // The main looper runs while waiting for the upload, with a 30 s limit.
        await(() -> server.getUploadedEvents().toString().contains("___repro___move_to_background"));
        for (JSONObject event : server.getUploadedEvents()) {
            System.out.println("[server] received " + event.optString("name") + " " + event.optJSONObject("properties"));
        }
        server.stop();
    }

    /**
     * Wraps each outcome of a native call in a printout that names the method.
     */
    private static MethodChannel.Result printer(String method) {
        return new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("[dart] " + method + " -> success(" + result + ")");
            }

            public void error(String code, String message, Object details) {
                System.out.println("[dart] " + method + " -> error(" + code + ", " + message + ")");
            }

            public void notImplemented() {
                System.out.println("[dart] " + method + " -> notImplemented");
            }
        };
    }

    /** Runs the main looper until the SDK's threads make the condition true, for up to 30 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s, and the condition is checked every 20 ms after idling the main
        // looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
