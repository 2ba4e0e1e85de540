package io.repro.android.message;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import io.repro.android.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.SdkServer;

/** Helpers the message tests share. */
final class MessageTestSupport {

    private MessageTestSupport() {
    }

    /** Starts the stand-in server and points the SDK at it, as the manifest's meta-data would. */
    static SdkServer startServer() throws IOException {
        SdkServer server = new SdkServer();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // An app without meta-data in its manifest has a null bundle.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("io.repro.android.ServerBaseUrl", server.getBaseUrl());
        return server;
    }

    /** A message of the given kind that the named event triggers. */
    static JSONObject message(String id, String kind, String event, String panel) throws JSONException {
        // Values are pasted in unescaped, so they must hold no quotes, and panel is raw JSON. Id
        // "r1" gives variant_group_id "gr1".
        return new JSONObject("{\"id\": \"" + id + "\", \"variant_group_id\": \"g" + id + "\", \"kind\": \"" + kind
                + "\", \"trigger\": {\"type\": \"event\", \"event_name\": \"" + event + "\"}, \"panels\": [" + panel + "]}");
    }

    /** Runs the main looper until the SDK's threads make the condition true, for up to 30 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // The condition is tested before the deadline, so a condition that turns true on the last
        // pass still passes.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling runs the work posted to the main thread; the sleep gives the SDK's own
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Whether the SDK has logged a line that contains the text. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Repro")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the app to the background and waits until its session has stopped. */
    static void stop(ActivityController<?> controller) throws Exception {
        // pause() comes before stop(), as Android orders them.
        controller.pause().stop();
        await("session stop", () -> Session.getState() == Session.State.INACTIVE);
    }

    /** The events the server received, as "name properties metadata". */
    static List<String> uploaded(SdkServer server) {
        List<String> events = new ArrayList<>();
        for (JSONObject event : server.getUploadedEvents()) {
            // A missing properties or metadata object prints as "null", e.g. "open null null".
            events.add(event.optString("name") + " " + event.optJSONObject("properties") + " " + event.optJSONObject("metadata"));
        }
        return events;
    }
}
