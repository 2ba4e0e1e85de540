/*
 * Tests the message-list fetch against local HTTP servers. One test runs a session's first fetch
 * and then a refetch loop restarted at a 100 ms interval. One maps each HTTP status and body that
 * fetchOnce gets to a list or to null. One checks that a request that timed out leaves nothing
 * behind for the next request on the same ResponsiveURLRequest. The tests share the
 * MessageListFetcher singleton, so each calls initialize to point it at its own URL before
 * fetching. The first test waits for the fetcher's loop thread to end before it finishes.
 */
package io.repro.android.message;

import static io.repro.android.message.MessageTestSupport.await;
import static io.repro.android.message.MessageTestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.repro.android.Config;
import io.repro.android.MessageListFetcher;
import io.repro.android.Repro;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.SdkServer;

/** Fetching the message list once and again, and the checks of its response. */
@RunWith(RobolectricTestRunner.class)
public class MessageListFetcherTest {

    /**
     * Counts repeats of the path, so the session's first fetch gives 1 and each refetch adds one
     * more.
     */
    private static int listRequests(SdkServer server) {
        return Collections.frequency(server.messages.getRequestPaths(), "/v1/in_app_messages");
    }

    /**
     * The fetcher exposes no handle on its loop thread, so live threads are matched by name; once
     * the loop exits after shutdown() this gives false.
     */
    private static boolean fetcherThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("io.repro.android.message_list_fetcher") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the checked InterruptedException into an unchecked one so the sleep can be used inside
     * HttpServer handler lambdas, which may throw only IOException.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The dialog fragment is looked up by its class's canonical name used as the tag; callers call
     * findViewById on the returned fragment's view, so it must not be null.
     */
    private static DialogFragment awaitDialog(Activity activity) throws Exception {
        String tag = DialogFragment.class.getCanonicalName();
        // Both checks are needed because the fragment is added before its view is created.
        await("dialog", () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void sessionFetchesTheListRefetchesWhileActiveAndShownMessagesStayShown() throws Exception {
        // startServer also writes the server's base URL into the app's meta-data, so it has to run
        // before the activity starts the SDK.
        SdkServer server = MessageTestSupport.startServer();
        // r1's panel points at an image on the same server, so the image request shows that the
        // list has been loaded and handled.
        server.messages.putMessage(Config.getToken(), message("r1", "dialog", "first",
                "{\"title\": \"r1\", \"image_url\": \"" + server.getBaseUrl() + "/images/4x4/ff0000.png\"}"));
        // setup() runs the activity through create, start and resume, which starts the session and
        // its first list fetch.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // the list's image is downloaded once the list is in place
        await("list in place", () -> server.messages.getRequestPaths().contains("/images/4x4/ff0000.png"));
        assertEquals(1, listRequests(server));
        // The event "first" is r1's trigger, so this shows r1's dialog.
        Repro.track("first");
        View close = awaitDialog(activity).getView().findViewById(Utils.RID(activity, "io_repro_android_message_close", "id"));
        // Closing the dialog marks r1 as shown, which the later check relies on.
        close.performClick();
        await("closed", () -> activity.getFragmentManager().findFragmentByTag(DialogFragment.class.getCanonicalName()) == null);

        // The session refetches every 5 minutes; restart its loop with a short interval.
        MessageListFetcher fetcher = MessageListFetcher.getInstance();
        fetcher.shutdown();
        // The loop must be fully gone before initialize and start set up a new one on the same
        // singleton.
        await("loop end", () -> !fetcherThreadAlive());
        // a loop queued behind a fetch that outlasts shutdown() is dropped; it must not stop later loops
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The interval argument is 100, so the later loop refetches every 100 ms instead of
            // every 5 minutes.
            fetcher.initialize("http://127.0.0.1:" + silent.getLocalPort() + "/list", 100, "device", false);
            fetcher.fetchOnce(Config.getSessionID(), (list, sessionId) -> { });
            fetcher.start(Config.getSessionID(), (list, sessionId) -> { });
            fetcher.shutdown();
        }
        // Synchronized because the callback adds from the fetcher thread while await reads on the
        // test thread.
        final List<JSONArray> lists = Collections.synchronizedList(new ArrayList<JSONArray>());
        fetcher.initialize(Config.env.getMessageListApiUrl(), 100, "device", false);
        fetcher.start(Config.getSessionID(), (list, sessionId) -> {
            // Hands each fetched list to the manager the way the session's own loop does, so the
            // new message becomes showable.
            InAppMessageManager.getInstance().resetupMessageList(list);
            lists.add(list);
        });
        server.messages.putMessage(Config.getToken(), message("r2", "dialog", "first", "{\"title\": \"r2\"}"));
        // A list of length 2 means a refetch after r2 was added has returned both r1 and r2.
        await("new list", () -> !lists.isEmpty() && lists.get(lists.size() - 1).length() == 2);
        // r1 is still in the list but was shown already
        Repro.track("first");
        View title = awaitDialog(activity).getView().findViewById(Utils.RID(activity, "io_repro_android_message_title", "id"));
        // Both messages have the trigger "first", so the dialog showing r2 proves that the
        // already-shown r1 was skipped.
        assertEquals("r2", ((TextView) title).getText().toString());

        // Stopping the session ends the refetch loop; the test waits for its thread so it does not
        // run into later tests.
        MessageTestSupport.stop(controller);
        await("refetch loop end", () -> !fetcherThreadAlive());
        server.stop();
    }

    @Test
    public void responsesWithoutAMessageArrayGiveNull() throws Exception {
        // Each entry is {status, body} and is queued before its fetchOnce, so the handler takes
        // the answers in request order.
        final BlockingQueue<String[]> answers = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // An array, so that the handler lambda can increment the count.
        final int[] requests = {0};
        server.createContext("/list", exchange -> {
            requests[0]++;
            String[] answer = answers.poll();
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // For an empty body the length -1 tells HttpServer to send no body, which a 204
            // requires.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MessageListFetcher fetcher = MessageListFetcher.getInstance();
        final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
        // null is turned into the text "null" because ArrayBlockingQueue rejects null elements.
        MessageListFetcher.Callback callback = (list, sessionId) -> results.add(list == null ? "null" : list.toString());

        // a refused connection first: the next request on the same fetcher must still succeed
        fetcher.initialize("http://127.0.0.1:1/list", 1000, "device", false);
        fetcher.fetchOnce("s", callback);
        assertEquals("null", results.poll(10, TimeUnit.SECONDS));
        fetcher.initialize("http://127.0.0.1:" + server.getAddress().getPort() + "/list", 1000, "device", false);
        // A 500 with a valid array, an empty 204, and a 200 without the in_app_messages key should
        // each give null; only the last answer carries a list.
        String[][] cases = {{"500", "{\"in_app_messages\": []}"}, {"204", ""}, {"200", "{\"messages\": []}"},
                {"200", "{\"in_app_messages\": [{\"id\": \"1\", \"variant_group_id\": \"2\"}]}"}};
        for (String[] answer : cases) {
            answers.add(answer);
            fetcher.fetchOnce("s", callback);
        }
        for (int i = 0; i < 3; i++) {
            // The failure message names the status and body of the case that did not give null.
            assertEquals(cases[i][0] + " " + cases[i][1], "null", results.poll(10, TimeUnit.SECONDS));
        }
        assertEquals("[{\"id\":\"1\",\"variant_group_id\":\"2\"}]", results.poll(10, TimeUnit.SECONDS));

        // no device id and no user id: the API is not called
        fetcher.initialize("http://127.0.0.1:" + server.getAddress().getPort() + "/list", 1000, "", false);
        fetcher.fetchOnce("s", callback);
        assertEquals("null", results.poll(10, TimeUnit.SECONDS));
        // Four requests arrived: the refused attempt and the call with no ids never reached the
        // server.
        assertEquals(cases.length, requests[0]);
        server.stop(0);
    }

    @Test
    public void aRequestGivenUpOnDoesNotAnswerTheNextOne() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool runs the /broken and /ok handlers at the same time; HttpServer's default
        // runs handlers one by one, so /ok would otherwise wait behind /broken.
        server.setExecutor(Executors.newCachedThreadPool());
        // Holds the connection for 1 s and then closes it without sending a response.
        server.createContext("/broken", exchange -> {
            pause(1000);
            exchange.close();
        });
        // Answers only after 3 s, so /broken's close at about 1 s happens while this request is
        // still waiting.
        server.createContext("/ok", exchange -> {
            pause(3000);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ResponsiveURLRequest request = new ResponsiveURLRequest();
        try {
            // The 200 ms timeout expires long before /broken closes at 1 s, so the request is
            // given up while its connection is still open.
            request.performRequestWithTimeout(new Request.Builder(Request.HttpMethod.GET, base + "/broken").build(), 200, false);
            fail("timeout expected");
        } catch (ResponsiveURLRequest.TimeoutException expected) {
        }
        // the broken connection fails while the next request waits for its answer
        Response response = request.performRequestWithTimeout(new Request.Builder(Request.HttpMethod.GET, base + "/ok").build(), 10000, false);
        assertEquals(200, response.getStatus());
        server.stop(0);
    }
}
