/*
 * Sends one POST request to the API server and wraps the answer. ApiClient.create builds it with a
 * base URL that has no trailing slash. Headers set before post are added to the connection. post
 * adds the config's app and user ids to the body, writes it as UTF-8 JSON and reads the reply. A
 * 2xx status maps to OK, and any other status or thrown exception maps to ERROR.
 */
package app.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import net.RequestConfig;

/**
 * One HTTP request to the API server: a JSON body posted to {base URL}/{action}{path}, with the
 * app id and user id of its RequestConfig added to the body.
 */
public final class ApiRequest {
	/**
	 * This limit applies separately to connecting and to each read.
	 */
	static final int TIMEOUT_MILLIS = 15000;

	private final String baseUrl;
	private final RequestConfig config;
	/**
	 * A header set twice keeps its last value. These headers are applied after Content-Type, so
	 * setting Content-Type here replaces the default.
	 */
	private final HashMap<String, String> headers = new HashMap<String, String>();

	ApiRequest(String baseUrl, RequestConfig config) {
		this.baseUrl = baseUrl;
		this.config = config;
	}

	public void setHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public void setChannelId(String channelId) {
		this.headers.put("X-Channel-Id", channelId);
	}

	/**
	 * Blocks until the server answers. A failure to connect or read comes back as an ERROR response
	 * that holds the exception.
	 */
	public ApiResponse post(String action, JSONObject body) {
		HttpURLConnection connection = null;
		try {
			// This changes the caller's JSONObject, overwriting any app or user keys it already
			// had.
			body.put("app", this.config.appId);
			body.put("user", this.config.userId);
			connection = (HttpURLConnection) new URL(this.baseUrl + "/" + action + this.config.path).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			for (Map.Entry<String, String> header : this.headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// getInputStream throws for a status of 400 or more, so those answers are read from
			// the error stream. If that stream is null, read returns an empty string.
			String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
			// For example, 204 is OK, while 304 is ERROR even though its body came from the input
			// stream.
			StatusCode status = (code >= 200 && code < 300) ? StatusCode.OK : StatusCode.ERROR;
			// The Date header is passed on so the response carries the server's time, or null if
			// there is none.
			return new ApiResponse(status, code, text, connection.getHeaderField("Date"), null);
		} catch (Exception e) {
			// Code -1 marks that no status was received, and the text is the exception's toString.
			return new ApiResponse(StatusCode.ERROR, -1, e.toString(), null, e);
		} finally {
			if (connection != null) {
				// Runs on both the normal and the exception path.
				connection.disconnect();
			}
		}
	}

	/**
	 * The whole body is collected in 4096-byte chunks before decoding, so a UTF-8 character split
	 * across two chunks still decodes correctly. The stream is closed afterwards.
	 */
	static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
