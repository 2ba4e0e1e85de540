/*
 * Runs the client against a local ApiServer. It tracks two events and requests recommendations,
 * waiting on a latch for each group of callbacks. It then hands a push token to the tracker's
 * listener method and waits until the TokenManager no longer marks it pending. Finally, holding
 * the server's lock, it prints every track and recommend request the server stored.
 */
package app.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import request.UserInfo;
import sdk.SdkConfig;
import sdk.SdkLogger;
import standin.ApiServer;

/** Tracks two events, asks for recommendations and hands over a push token, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
	@Test
	public void run() throws Exception {
		ApiServer server = ApiServer.start();
		// ApiClient.create throws ClientException while the base URL is null or empty, so this
		// must run before any request. A trailing slash on the URL is trimmed there.
		ApiClient.setBaseUrl(server.baseUrl());
		System.out.println("[client] stand-in API server at " + server.baseUrl());

		UserInfo user = new UserInfo("shop-app", "user-42", "device-7", true);
		user.setTakeoverMember("guest-1001");
		// Firebase can't give a token under Robolectric: the refresh that the constructor starts is reported as an error.
		EventTracker tracker = new EventTracker(RuntimeEnvironment.getApplication(), user, SdkConfig.PushMode.Enabled);
		// ShadowLog keeps the log lines written under SdkLogger.TAG. Reading them right after
		// construction shows the error from the token refresh the constructor started.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SdkLogger.TAG)) {
			System.out.println("[client] reported: " + item.msg);
		}
		System.out.println("[client] takeover member before: " + user.getTakeoverMember());

		// There is one count per trackEvent call. Both onSuccess and onFailure count down, so the
		// latch opens whatever the answers are.
		CountDownLatch tracked = new CountDownLatch(2);
		SdkConfig.TrackCallback trackCallback = new SdkConfig.TrackCallback() {
			public void onSuccess() {
				System.out.println("[client] track callback: success");
				tracked.countDown();
			}

			public void onFailure(ClientException error) {
				System.out.println("[client] track callback: failure " + error.getMessage());
				tracked.countDown();
			}
		};
		// Map.of rejects null keys and values and duplicate keys, so each parameter map holds
		// exactly the two pairs given.
		tracker.trackEvent("shop", "view", Map.of("item", "sku-apple", "price", "120"), trackCallback);
		tracker.trackEvent("shop", "cart", Map.of("item", "sku-pear", "qty", "2"), trackCallback);
		// If both callbacks have not come within 10 s, await returns false and the test goes on
		// without checking it.
		tracked.await(10, TimeUnit.SECONDS);
		System.out.println("[client] takeover member after the OK answer: " + user.getTakeoverMember());

		CountDownLatch recommended = new CountDownLatch(1);
		tracker.requestRecommendations("shop", "related", List.of("sku-pear"), null, Map.of("page", "cart"), null, null,
				new SdkConfig.RecommendCallback() {
					public void onSuccess(ArrayList<String> items) {
						System.out.println("[client] recommend callback: items " + items);
						recommended.countDown();
					}

					public void onFailure(ClientException error) {
						System.out.println("[client] recommend callback: failure " + error.getMessage());
						recommended.countDown();
					}
				}, false);
		recommended.await(10, TimeUnit.SECONDS);

		// What TokenManager does once Firebase answers: hand the token to its listener.
		tracker.onTokenChanged(tracker.tokenManager, "fcm-token-abc", true);
		System.out.println("[client] token saved, pending: " + tracker.tokenManager.isPending());
		// No takeover member is left, so the token waits for the next request, here the resend on a restored network.
		tracker.onNetworkRestored();
		// Polls every 20 ms until the token is no longer pending or 10 s pass. On a timeout, the
		// next line prints true.
		for (long end = System.currentTimeMillis() + 10000; tracker.tokenManager.isPending() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		System.out.println("[client] token pending after the OK answer: " + tracker.tokenManager.isPending());

		// The stored lists are iterated while holding the server object's monitor.
		synchronized (server) {
			for (JSONObject track : server.tracks) {
				// optString prints "-" for a track that carried no pushToken, which shows which
				// request took the token.
				System.out.println("[client] server stored track " + track.getString("path") + " event=" + track.getString("event")
						+ " user=" + track.getString("user") + " pushToken=" + track.optString("pushToken", "-") + " params=" + track.getJSONObject("params"));
			}
			for (JSONObject recommend : server.recommends) {
				System.out.println("[client] server stored recommend event=" + recommend.getString("event") + " items=" + recommend.getJSONArray("items")
						+ " events=" + recommend.optJSONObject("events"));
			}
		}
		server.stop();
	}
}
