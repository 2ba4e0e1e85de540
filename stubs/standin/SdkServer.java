/*
 * Stand-in for the Repro SDK's servers, which can't be reached from here. It runs on 127.0.0.1
 * on a free port (JDK HttpServer) and really stores the event uploads it receives. Point the SDK
 * at it with the manifest meta-data io.repro.android.ServerBaseUrl = getBaseUrl(). Each API path
 * has its own context; add new endpoints in the constructor.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer {

    private final HttpServer mServer;
    private final List<JSONObject> mEventUploads = new ArrayList<>();
    /** The in-app message endpoints and their store. */
    public final MessageEndpoints messages = new MessageEndpoints();

    public SdkServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v1/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleEvents(exchange);
            }
        });
        messages.register(mServer);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** e.g. "http://127.0.0.1:40123" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The uploads received so far, oldest first. */
    public synchronized List<JSONObject> getEventUploads() {
        return new ArrayList<>(mEventUploads);
    }

    /** The events of every upload received so far, in order. */
    public synchronized List<JSONObject> getUploadedEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject upload : mEventUploads) {
            JSONArray array = upload.optJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Stores an upload that has a token and an events array (400 otherwise) and answers how many
     * events it took.
     */
    private void handleEvents(HttpExchange exchange) throws IOException {
        JSONObject upload;
        try {
            upload = new JSONObject(readBody(exchange));
        } catch (JSONException e) {
            respond(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
            return;
        }
        if (upload.optString("token").isEmpty() || upload.optJSONArray("events") == null) {
            respond(exchange, 400, "{\"error\":\"token and events are required\"}");
            return;
        }
        synchronized (this) {
            mEventUploads.add(upload);
        }
        respond(exchange, 200, "{\"accepted\":" + upload.optJSONArray("events").length() + "}");
    }

    static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
