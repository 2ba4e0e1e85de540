/*
 * Posts the shared body from BaseRequest to the "track" action on the sending thread and routes
 * the answer from there. An OK status calls onTrackSent with a null error; any other status calls
 * onTrackFailed with the error built by failure.
 */
package request;

import app.client.ApiRequest;
import app.client.ApiResponse;
import app.client.ClientException;
import app.client.StatusCode;

/**
 * Sends one tracked event; the listener hears of an OK answer or of the failure.
 */
public final class TrackRequest extends BaseRequest {

	public interface Listener {
		void onTrackSent(TrackRequest request, ApiResponse response, ClientException error);

		void onTrackFailed(TrackRequest request, ClientException error);
	}

	private final Listener listener;

	public TrackRequest(Endpoint endpoint, String pushInfo, SdkMetadata metadata, Listener listener) {
		super(endpoint, pushInfo, metadata);
		this.listener = listener;
	}

	public void execute(ApiRequest request) throws ClientException {
		send(request, "track", body(), response -> {
			if (response.getStatus() == StatusCode.OK) {
				this.listener.onTrackSent(this, response, null);
			} else {
				this.listener.onTrackFailed(this, failure(response));
			}
		});
	}
}
