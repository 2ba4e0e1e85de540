/*
 * Stand-in for the in-app message servers (Repro's message list and message API, Silver Egg's
 * recommendation and forwarder APIs), served by SdkServer. Messages and HTML templates are what
 * the example or test stores here per token; images are solid PNGs drawn from their path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageEndpoints {
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d{1,3})x(\\d{1,3})/([0-9a-fA-F]{6})\\.png");

    private final Map<String, JSONArray> mMessages = new HashMap<>();
    private final Map<String, JSONObject> mHtmlMessages = new HashMap<>();
    private final List<Map<String, String>> mForwards = new ArrayList<>();
    private final List<String> mRequestPaths = new ArrayList<>();

    void register(HttpServer server) {
        server.createContext("/v1/in_app_messages", handler(new Endpoint() {
            public void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                handleMessageList(exchange, query);
            }
        }));
        server.createContext("/v1/html_messages", handler(new Endpoint() {
            public void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                handleHtmlMessage(exchange, query);
            }
        }));
        server.createContext("/images/", handler(new Endpoint() {
            public void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                handleImage(exchange);
            }
        }));
        server.createContext("/silver_egg/recommend", handler(new Endpoint() {
            public void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                handleRecommend(exchange, query);
            }
        }));
        server.createContext("/silver_egg/forward", handler(new Endpoint() {
            public void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                handleForward(exchange, query);
            }
        }));
    }

    /** Adds a message to the list served for the token. */
    public synchronized void putMessage(String token, JSONObject message) {
        if (!mMessages.containsKey(token)) {
            mMessages.put(token, new JSONArray());
        }
        mMessages.get(token).put(message);
    }

    /**
     * Stores the HTML of a message; "{{name}}" in it is replaced by the request's query parameter
     * of that name.
     */
    public synchronized void putHtmlMessage(String token, String id, String html, JSONObject metadata) {
        try {
            mHtmlMessages.put(token + "/" + id, new JSONObject().put("html", html).put("metadata", metadata));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The path of each request received so far, in order. */
    public synchronized List<String> getRequestPaths() {
        return new ArrayList<>(mRequestPaths);
    }

    /** The query parameters of each forwarder call received so far. */
    public synchronized List<Map<String, String>> getSilverEggForwards() {
        return new ArrayList<>(mForwards);
    }

    /** GET ?token=…: {"in_app_messages": [the token's messages]}; 400 without a token. */
    private void handleMessageList(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("token");
        if (token == null || token.isEmpty()) {
            SdkServer.respond(exchange, 400, "{\"error\":\"token is required\"}");
            return;
        }
        JSONArray messages;
        synchronized (this) {
            messages = mMessages.containsKey(token) ? mMessages.get(token) : new JSONArray();
        }
        SdkServer.respond(exchange, 200, "{\"in_app_messages\":" + messages + "}");
    }

    /**
     * GET ?token=…&encoded_id=…: the stored HTML rendered with the query; 400 without token or id,
     * or for service_name=loyn without idfv; 404 with success false for an unknown message.
     */
    private void handleHtmlMessage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("token");
        String id = query.get("encoded_id");
        if (token == null || id == null || ("loyn".equals(query.get("service_name")) && query.get("idfv") == null)) {
            SdkServer.respond(exchange, 400, "{\"error\":\"token and encoded_id are required, idfv for loyn\"}");
            return;
        }
        JSONObject stored;
        synchronized (this) {
            stored = mHtmlMessages.get(token + "/" + id);
        }
        if (stored == null) {
            SdkServer.respond(exchange, 404, "{\"success\":false}");
            return;
        }
        String html = stored.optString("html");
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            html = html.replace("{{" + parameter.getKey() + "}}", parameter.getValue());
        }
        try {
            JSONObject message = new JSONObject().put("rendered_html", html).put("metadata", stored.opt("metadata"));
            SdkServer.respond(exchange, 200, new JSONObject().put("success", true)
                    .put("results", new JSONObject().put("message", message)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** GET /images/<width>x<height>/<RRGGBB>.png: a solid PNG of that size and colour; 404 else. */
    private void handleImage(HttpExchange exchange) throws IOException {
        Matcher matcher = IMAGE_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) == 0 || Integer.parseInt(matcher.group(2)) == 0) {
            SdkServer.respond(exchange, 404, "{\"error\":\"no such image\"}");
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(matcher.group(3), 16)).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * GET ?cookie=…&spec=…&num=…[&prod=…]: {"spec": spec, "items": [num items, each with a prod
     * derived from the viewed product (or the spec) and a cref derived from the cookie]}.
     */
    private void handleRecommend(HttpExchange exchange, Map<String, String> query) throws IOException {
        String cookie = query.get("cookie");
        String spec = query.get("spec");
        int num;
        try {
            num = Integer.parseInt(query.get("num"));
        } catch (NumberFormatException e) {
            num = 0;
        }
        if (cookie == null || spec == null || num <= 0) {
            SdkServer.respond(exchange, 400, "{\"error\":\"cookie, spec and a positive num are required\"}");
            return;
        }
        String base = query.containsKey("prod") ? query.get("prod") : spec;
        JSONArray items = new JSONArray();
        try {
            for (int i = 1; i <= num; i++) {
                items.put(new JSONObject().put("prod", base + "-rec" + i)
                        .put("cref", Integer.toHexString((cookie + spec + i).hashCode())));
            }
            SdkServer.respond(exchange, 200, new JSONObject().put("spec", spec).put("items", items).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** GET ?cookie=…&prod=…&cref=…: records the tap; 400 when one is missing. */
    private void handleForward(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.get("cookie") == null || query.get("prod") == null || query.get("cref") == null) {
            SdkServer.respond(exchange, 400, "{\"error\":\"cookie, prod and cref are required\"}");
            return;
        }
        int count;
        synchronized (this) {
            mForwards.add(query);
            count = mForwards.size();
        }
        SdkServer.respond(exchange, 200, "{\"forwarded\":" + count + "}");
    }

    private interface Endpoint {
        void handle(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    private HttpHandler handler(final Endpoint endpoint) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (MessageEndpoints.this) {
                    mRequestPaths.add(exchange.getRequestURI().getPath());
                }
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                endpoint.handle(exchange, query);
            }
        };
    }
}
