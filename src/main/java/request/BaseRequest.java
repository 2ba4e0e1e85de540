package request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import app.client.ApiRequest;
import app.client.ApiResponse;
import app.client.ClientException;

/**
 * What track and recommend requests share: the event endpoint, push token and params they send,
 * and one background thread that sends them in order.
 */
public abstract class BaseRequest {
	/**
	 * One daemon thread sends requests one at a time, in the order they were queued. A queued send
	 * does not keep the process alive.
	 */
	static final ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "app.client-sender");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Bookkeeping and callbacks of the caller; its String values under "_rt." keys are sent too.
	 */
	public HashMap<String, Object> params;
	final Endpoint endpoint;
	final String pushInfo;
	final SdkMetadata metadata;

	protected BaseRequest(Endpoint endpoint, String pushInfo, SdkMetadata metadata) {
		this.endpoint = endpoint;
		this.pushInfo = pushInfo;
		this.metadata = metadata;
	}

	/**
	 * The body every request sends: event name, push token (if any) and params.
	 */
	protected JSONObject body() throws ClientException {
		try {
			JSONObject sent = new JSONObject();
			if (this.params != null) {
				for (Map.Entry<String, Object> entry : this.params.entrySet()) {
					// Other keys and non-String values, such as callbacks, never reach the JSON.
					if (entry.getKey().startsWith("_rt.") && entry.getValue() instanceof String) {
						sent.put(entry.getKey(), entry.getValue());
					}
				}
			}
			// Metadata params are put last, so they overwrite a same-named "_rt." param.
			for (Map.Entry<String, String> entry : this.metadata.params.entrySet()) {
				sent.put(entry.getKey(), entry.getValue());
			}
			// JSONObject.put with a null value removes the key, so a null push token leaves
			// pushToken out of the body.
			return new JSONObject().put("event", this.endpoint.name).put("pushToken", this.pushInfo).put("params", sent);
		} catch (JSONException e) {
			throw new ClientException("request can't be written", e);
		}
	}

	/**
	 * Posts body on the sending thread and hands the answer to done there.
	 */
	protected void send(ApiRequest request, String action, JSONObject body, Consumer<ApiResponse> done) {
		// done runs on the sending thread, not on the caller's thread.
		sender.execute(() -> done.accept(request.post(action, body)));
	}

	protected static ClientException failure(ApiResponse response) {
		// A transport error is described by its message. Any other failure also carries the HTTP
		// code, as in "server answered 500: ...".
		String reason = response.getError() != null ? "request failed: " + response.getMessage()
				: "server answered " + response.getCode() + ": " + response.getMessage();
		return new ClientException(reason, response.getError());
	}
}
