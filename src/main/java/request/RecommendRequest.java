/*
 * Builds a recommend request on the shared body from BaseRequest and posts it to the "recommend"
 * action on the sending thread. It adds the assign-only flag and the item ids, plus whichever of
 * events, user attributes and tags are set. The answer is read on that same thread. A non-OK
 * status, or an answer whose "items" array can't be read, goes to onRecommendFailed; otherwise the
 * ids go to onRecommendSucceeded.
 */
package request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.ApiRequest;
import app.client.ApiResponse;
import app.client.ClientException;
import app.client.StatusCode;

/**
 * Asks for items to recommend; the listener gets the item ids of an OK answer or the failure.
 * An assign-only request asks for no items.
 */
public final class RecommendRequest extends BaseRequest {

	public interface Listener {
		void onRecommendSucceeded(RecommendRequest request, ArrayList<String> items, ApiResponse response);

		void onRecommendFailed(RecommendRequest request, ClientException error);
	}

	private final ItemList itemList;
	private final EventPayload eventData;
	private final Listener listener;

	public RecommendRequest(Endpoint endpoint, String pushInfo, SdkMetadata metadata, ItemList itemList, EventPayload eventData, Listener listener) {
		super(endpoint, pushInfo, metadata);
		this.itemList = itemList;
		this.eventData = eventData;
		this.listener = listener;
	}

	public void execute(ApiRequest request, boolean isAssignOnly) throws ClientException {
		JSONObject body = body();
		try {
			body.put("assignOnly", isAssignOnly);
			// itemList must be non-null, but its ids may be null; null ids become an empty array,
			// so "items" is always sent.
			body.put("items", new JSONArray(this.itemList.ids != null ? this.itemList.ids : new ArrayList<String>()));
			// eventData must be non-null; each of its three parts is sent only when it is set.
			if (this.eventData.events != null) {
				body.put("events", new JSONObject(this.eventData.events));
			}
			if (this.eventData.userData != null) {
				body.put("users", new JSONObject(this.eventData.userData.attributes));
			}
			if (this.eventData.tagList != null) {
				body.put("tags", new JSONArray(this.eventData.tagList.tags));
			}
		} catch (JSONException e) {
			throw new ClientException("request can't be written", e);
		}
		// JSON errors above are thrown to the caller before anything is queued; the lambda runs
		// later on the sender thread.
		send(request, "recommend", body, response -> {
			if (response.getStatus() != StatusCode.OK) {
				this.listener.onRecommendFailed(this, failure(response));
				return;
			}
			ArrayList<String> items = new ArrayList<String>();
			try {
				// An OK answer that isn't an object with an "items" array counts as a failure, not
				// as an empty list, and ids read before the error are dropped.
				JSONArray answer = new JSONObject(response.getMessage()).getJSONArray("items");
				for (int i = 0; i < answer.length(); i++) {
					items.add(answer.getString(i));
				}
			} catch (JSONException e) {
				this.listener.onRecommendFailed(this, new ClientException("unreadable answer", e));
				return;
			}
			this.listener.onRecommendSucceeded(this, items, response);
		});
	}
}
