/*
 * Drives Repro sessions through Robolectric activity lifecycles against a local SdkServer, whose
 * base URL is put into the app's meta-data after the SDK state is reset. It then checks the events
 * and uploads the server received. Session state changes and uploads complete asynchronously, so
 * the tests poll with TestSupport.await for the state or upload they expect.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private SdkServer server;

    @Before
    public void startServer() throws Exception {
        TestSupport.resetSdkState();
        server = new SdkServer();
        TestSupport.putMetaData(Config.METADATA_KEY_SERVER_BASE_URL, server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Names of the uploaded events, in the order getUploadedEvents returns them.
     */
    private List<String> uploadedNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.getUploadedEvents()) {
            names.add(event.optString("name"));
        }
        return names;
    }

    private static void awaitState(Session.State state) throws Exception {
        TestSupport.await("session " + state, () -> Session.getState() == state);
    }

    /** MyApplication.onCreate has run Repro.setup; the activity lifecycle alone drives the session. */
    @Test
    public void lifecycleRunsSessionAndUploadsItsEventsToTheServer() throws Exception {
        // This is tracked before any activity starts, yet the upload is expected to list it first,
        // ahead of the foreground event.
        Repro.track("before_session");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        awaitState(Session.State.ACTIVE);
        File sessionDir = Session.getCurrentSessionDir();
        // The current session's folder is named after the session id.
        assertEquals(Config.getSessionID(), sessionDir.getName());
        Repro.track("in_session");

        activity.pause().stop();
        awaitState(Session.State.INACTIVE);
        // The session folder is expected to be deleted after the session goes inactive.
        TestSupport.await("session folder deleted", () -> !sessionDir.exists());

        List<String> names = uploadedNames();
        // The session adds its own move-to-foreground and move-to-background events around the
        // tracked names.
        assertEquals(List.of("before_session", "___repro___move_to_foreground", "in_session",
                "___repro___move_to_background"), names);
        // The first upload carries the SDK token, the device id and the name of the session folder
        // as session_id.
        JSONObject upload = server.getEventUploads().get(0);
        assertEquals(Config.getToken(), upload.getString("token"));
        assertEquals(Repro.getDeviceID(), upload.getString("device_id"));
        assertEquals(sessionDir.getName(), upload.getString("session_id"));
    }

    @Test
    public void pushOpenIsStoredOutsideASessionSentOnActivationAndNeverTrackedTwice() throws Exception {
        // Clears the set of already-tracked ids so that an earlier test can't make push-1 count as
        // tracked.
        PushNotification.clearAlreadyTrackedNotificationIDs();
        PushNotification.trackNotificationOpened(org.robolectric.RuntimeEnvironment.getApplication(), "push-1");
        PushNotification.trackNotificationOpened(org.robolectric.RuntimeEnvironment.getApplication(), "push-1");
        // Outside a session the open is kept in the persistent store, even when the same id is
        // opened twice.
        assertTrue(PushNotification.PersistentStore.contains(org.robolectric.RuntimeEnvironment.getApplication(), "push-1"));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        awaitState(Session.State.ACTIVE);
        // Activation is expected to send the stored open and remove it from the store.
        assertFalse(PushNotification.PersistentStore.contains(org.robolectric.RuntimeEnvironment.getApplication(), "push-1"));
        PushNotification.trackNotificationOpened(org.robolectric.RuntimeEnvironment.getApplication(), "push-2");
        // push-1 again and a second push-2 are expected to add nothing beyond one event for
        // push-2.
        PushNotification.trackNotificationOpened(org.robolectric.RuntimeEnvironment.getApplication(), "push-1");
        PushNotification.trackNotificationOpened(org.robolectric.RuntimeEnvironment.getApplication(), "push-2");

        activity.pause().stop();
        awaitState(Session.State.INACTIVE);
        TestSupport.await("upload", () -> uploadedNames().contains("___repro___move_to_background"));
        List<String> opened = new ArrayList<>();
        for (JSONObject event : server.getUploadedEvents()) {
            if (event.getString("name").equals("___repro___open_push_notification")) {
                opened.add(event.getJSONObject("properties").getString("repro"));
            }
        }
        // Each id is expected exactly once; sorting makes the check independent of upload order.
        assertEquals(List.of("push-1", "push-2"), sorted(opened));
    }

    /** Commands that come while a session is activating or stopping wait for sessionStateChanged. */
    @Test
    public void mediatorHoldsCommandsUntilTheStateSettles() throws Exception {
        // Reflection sets the private session state directly to fake a session that is stopping or
        // activating.
        java.lang.reflect.Field state = Session.class.getDeclaredField("sState");
        state.setAccessible(true);
        java.lang.reflect.Field held = Mediator.class.getDeclaredField("mCommandsForSessionStateChanged");
        held.setAccessible(true);
        // This is the live static list of held commands, cleared so that counts start from zero.
        List<?> commands = (List<?>) held.get(null);
        commands.clear();
        state.set(null, Session.State.STOPPING);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Starting an activity while the state is STOPPING holds one command instead of running
        // it.
        assertEquals(1, commands.size());
        state.set(null, Session.State.INACTIVE);
        // After the state settles, sessionStateChanged is expected to run the held command and
        // make the session active.
        Mediator.sessionStateChanged();
        awaitState(Session.State.ACTIVE);

        state.set(null, Session.State.ACTIVATING);
        activity.pause().stop();
        // The stop is decided on the Mediator's timer, a second after the activity stopped.
        TestSupport.await("stop held", () -> commands.size() == 1);
        // Settling the state and signalling again lets the held stop run, so the session ends
        // inactive.
        state.set(null, Session.State.ACTIVE);
        Mediator.sessionStateChanged();
        awaitState(Session.State.INACTIVE);
    }

    /**
     * Returns a sorted copy and leaves the given list unchanged.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }
}
