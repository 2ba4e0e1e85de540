/*
 * Stand-in for the tracking and recommendation API server that app.client talks to (the real one
 * can't be had here). A JDK HttpServer on 127.0.0.1: POST /track/... stores the request's JSON body;
 * POST /recommend/... stores it too and answers {"items": [...]}, the "item" param values of that
 * app's stored tracks, most often seen first, without the request's own items (none when
 * assign-only). Every answer carries a Date header.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
	public final HttpServer server;
	/** Bodies of the track and recommend requests received, with "path" and "headers" added. */
	public final List<JSONObject> tracks = new ArrayList<>();
	public final List<JSONObject> recommends = new ArrayList<>();

	ApiServer(HttpServer server) {
		this.server = server;
	}

	/** Starts on a free local port. */
	public static ApiServer start() throws IOException {
		ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		api.server.createContext("/", api::handle);
		api.server.start();
		return api;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			String path = exchange.getRequestURI().getPath();
			JSONObject body = new JSONObject(read(exchange.getRequestBody()));
			body.put("path", path.substring(path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1)));
			JSONObject headers = new JSONObject();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
			}
			body.put("headers", headers);
			synchronized (this) {
				if (path.startsWith("/track/")) {
					tracks.add(body);
					answer = "{\"status\":\"ok\"}";
				} else if (path.startsWith("/recommend/")) {
					recommends.add(body);
					answer = new JSONObject().put("items", new JSONArray(recommend(body))).toString();
				} else {
					code = 404;
					answer = "{\"error\":\"unknown path " + path + "\"}";
				}
			}
		} catch (Exception e) {
			code = 400;
			answer = JSONObject.quote(String.valueOf(e));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	List<String> recommend(JSONObject request) throws Exception {
		List<String> items = new ArrayList<>();
		if (request.optBoolean("assignOnly")) {
			return items;
		}
		Set<String> own = new HashSet<>();
		JSONArray asked = request.optJSONArray("items");
		for (int i = 0; asked != null && i < asked.length(); i++) {
			own.add(asked.getString(i));
		}
		Map<String, Integer> counts = new HashMap<>();
		for (JSONObject track : tracks) {
			String item = track.getJSONObject("params").optString("item", null);
			if (item != null && track.optString("app").equals(request.optString("app")) && !own.contains(item)) {
				counts.merge(item, 1, Integer::sum);
				if (counts.get(item) == 1) {
					items.add(item);
				}
			}
		}
		items.sort((a, b) -> counts.get(b) - counts.get(a));
		return items;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
