/*
 * Runs EventTracker against a local ApiServer, started for each test, whose base URL ApiClient is
 * pointed at. Callbacks append to seen and count down done. Each test sets done to the number of
 * answers it waits for, then checks seen and the requests the server stored in its tracks and
 * recommends lists. ExtraParams is static, so it is cleared both before and after every test.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.RequestConfig;
import request.UserInfo;
import sdk.ExtraParams;
import sdk.SdkConfig;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
	ApiServer server;
	/**
	 * JUnit makes a new instance per test, so each test starts with a fresh UserInfo and no
	 * takeover member.
	 */
	UserInfo user = new UserInfo("shop", "u1", "d1", true);
	/**
	 * Synchronized because callbacks add to it on the sending thread while the test thread reads
	 * it.
	 */
	List<String> seen = Collections.synchronizedList(new ArrayList<>());
	CountDownLatch done;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start();
		ApiClient.setBaseUrl(server.baseUrl());
		// ExtraParams.current is static, so without this reset a value set in one test would reach
		// the next.
		ExtraParams.set(null);
	}

	@After
	public void tearDown() {
		server.stop();
		ExtraParams.set(null);
	}

	EventTracker tracker(SdkConfig.PushMode mode) {
		return new EventTracker(RuntimeEnvironment.getApplication(), user, mode);
	}

	SdkConfig.TrackCallback trackCallback() {
		return new SdkConfig.TrackCallback() {
			public void onSuccess() { seen.add("tracked"); done.countDown(); }
			public void onFailure(ClientException error) { seen.add("track failed"); done.countDown(); }
		};
	}

	SdkConfig.RecommendCallback recommendCallback() {
		return new SdkConfig.RecommendCallback() {
			public void onSuccess(ArrayList<String> items) { seen.add("items " + items); done.countDown(); }
			public void onFailure(ClientException error) { seen.add("recommend failed"); done.countDown(); }
		};
	}

	/**
	 * Fails the test if fewer answers than the latch count arrive within 30 seconds.
	 */
	void await() throws InterruptedException {
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	/**
	 * Reads a stored request while holding the server's monitor, because these lists are read from
	 * the test thread.
	 */
	JSONObject stored(List<JSONObject> list, int i) {
		synchronized (server) {
			return list.get(i);
		}
	}

	@Test
	public void trackSendsTheEventAndTellsTheCallback() throws Exception {
		done = new CountDownLatch(1);
		tracker(SdkConfig.PushMode.Disabled).trackEvent("cart", "view", Map.of("item", "a"), trackCallback());
		await();
		assertEquals(List.of("tracked"), seen);
		JSONObject track = stored(server.tracks, 0);
		// The first argument "cart" is expected back as the path "/cart", with event "view" and
		// the app and user ids from UserInfo.
		assertEquals("/cart view shop u1", track.get("path") + " " + track.get("event") + " " + track.get("app") + " " + track.get("user"));
		assertEquals("a", track.getJSONObject("params").get("item"));
		// _rt.sdk.osname is expected in params even though the caller passed only "item".
		assertEquals("android", track.getJSONObject("params").get("_rt.sdk.osname"));
	}

	@Test
	public void recommendHandsTheAnsweredItemsToTheCallback() throws Exception {
		EventTracker tracker = tracker(SdkConfig.PushMode.Disabled);
		done = new CountDownLatch(1);
		tracker.trackEvent(null, "view", Map.of("item", "a"), trackCallback());
		// Waiting for the track first keeps seen in the order that the assertion below expects.
		await();
		done = new CountDownLatch(1);
		tracker.requestRecommendations(null, "related", List.of("c"), null, Map.of("page", "top"), null, List.of("fruit"), recommendCallback(), false);
		await();
		assertEquals(List.of("tracked", "items [a]"), seen);
		assertEquals("top", stored(server.recommends, 0).getJSONObject("events").get("page"));
	}

	@Test
	public void tokenHandOverSendsTheTokenOnceAndIsNoLongerPendingAfterOk() throws Exception {
		EventTracker tracker = tracker(SdkConfig.PushMode.Enabled);
		// A refreshed token is only marked pending here; it is sent after onNetworkRestored.
		tracker.onTokenChanged(tracker.tokenManager, "tok", true);
		assertTrue(tracker.tokenManager.isPending());
		tracker.onNetworkRestored();
		// Polls for up to 30 seconds, because the token send has no callback to wait on.
		for (long end = System.currentTimeMillis() + 30000; tracker.tokenManager.isPending() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertFalse(tracker.tokenManager.isPending());
		assertEquals("tok", stored(server.tracks, 0).get("pushToken"));
		done = new CountDownLatch(1);
		tracker.trackEvent(null, null, null, trackCallback());
		await();
		// Once the token was sent with an OK answer, the next track carries no pushToken.
		assertFalse(stored(server.tracks, 1).has("pushToken"));
	}

	@Test
	public void tokenManagerReportsMissingFirebaseToItsListener() {
		List<Exception> errors = new ArrayList<>();
		new TokenManager(RuntimeEnvironment.getApplication(), SdkConfig.PushMode.Enabled, new TokenManager.Listener() {
			public void onTokenChanged(TokenManager source, String token, boolean refreshed) { seen.add(token); }
			public void onTokenError(TokenManager source, Exception error) { errors.add(error); }
		}).refresh();
		assertEquals(1, errors.size());
		assertTrue(seen.isEmpty());
	}

	@Test
	public void serverDateIsParsedAndAnUnparsableOneGivesMinusOne() throws Exception {
		ApiResponse response = ApiClient.create(new RequestConfig("shop", "u1", "/x")).post("track", new JSONObject());
		assertEquals(StatusCode.OK, response.getStatus());
		assertTrue(Math.abs(response.getServerTime() - System.currentTimeMillis()) < 60000);
		// A date that can't be parsed, such as "yesterday", gives a server time of -1.
		assertEquals(-1L, new ApiResponse(StatusCode.OK, 200, "", "yesterday", null).getServerTime());
	}

	@Test
	public void takeoverMemberAndSessionIdGoWithOnePendingRequestAndAreClearedOnOk() throws Exception {
		user.setTakeoverMember("guest");
		EventTracker tracker = tracker(SdkConfig.PushMode.Disabled);
		// Both ids are set directly; the test expects currentSessionId to be cleared after an OK
		// answer.
		tracker.sessionId = tracker.currentSessionId = "s1";
		done = new CountDownLatch(2);
		// Both calls are made while holding the tracker's monitor, so both requests are pending
		// before either answer is handled. The asserts show that only the first carries _rt.uid,
		// _rt.sid and "guest" as its user.
		synchronized (tracker) {
			tracker.trackEvent(null, "a", null, trackCallback());
			tracker.trackEvent(null, "b", null, trackCallback());
		}
		await();
		JSONObject first = stored(server.tracks, 0).getJSONObject("params");
		assertEquals("u1 s1", first.get("_rt.uid") + " " + first.get("_rt.sid"));
		assertEquals("guest", stored(server.tracks, 0).get("user"));
		JSONObject second = stored(server.tracks, 1).getJSONObject("params");
		assertFalse(second.has("_rt.uid") || second.has("_rt.sid"));
		assertNull(user.getTakeoverMember());
		assertNull(tracker.currentSessionId);
	}

	@Test
	public void failuresReachOnFailureAndKeepTakeoverMemberAndSessionId() throws Exception {
		// Under /nowhere the requests fail, so both callbacks are expected to take the failure
		// path.
		ApiClient.setBaseUrl(server.baseUrl() + "/nowhere");
		user.setTakeoverMember("guest");
		EventTracker tracker = tracker(SdkConfig.PushMode.Disabled);
		tracker.sessionId = tracker.currentSessionId = "s1";
		done = new CountDownLatch(2);
		tracker.trackEvent(null, "a", null, trackCallback());
		tracker.requestRecommendations(null, null, null, null, null, null, null, recommendCallback(), false);
		await();
		assertEquals(List.of("track failed", "recommend failed"), seen);
		assertEquals("guest", user.getTakeoverMember());
		assertEquals("s1", tracker.currentSessionId);
		// Even failed requests are expected to be gone from both pending lists.
		synchronized (tracker) {
			assertTrue(tracker.trackRequests.isEmpty() && tracker.recommendRequests.isEmpty());
		}
	}

	@Test
	public void extraParamsOverwriteSameNamedKeys() throws Exception {
		ExtraParams.set(Map.of("color", "red"));
		done = new CountDownLatch(1);
		tracker(SdkConfig.PushMode.Disabled).trackEvent(null, null, Map.of("color", "blue", "size", "L"), trackCallback());
		await();
		JSONObject params = stored(server.tracks, 0).getJSONObject("params");
		// The extra param wins for the shared key (red, not blue), while size, which only the
		// caller passed, stays L.
		assertEquals("red L", params.get("color") + " " + params.get("size"));
	}

	@Test
	public void assignOnlyLeavesUserSessionPushAndExtraParamsOut() throws Exception {
		user.setTakeoverMember("guest");
		EventTracker tracker = tracker(SdkConfig.PushMode.Enabled);
		tracker.tokenManager.saveToken("tok");
		tracker.sessionId = tracker.currentSessionId = "s1";
		ExtraParams.set(Map.of("color", "red"));
		done = new CountDownLatch(1);
		// The last argument true makes the request assign-only. Caller params and _rt.sdk.osname
		// are still sent, but _rt.uid, _rt.sid, extra params and the push token are left out, and
		// the takeover member stays set.
		tracker.requestRecommendations(null, null, List.of("a"), Map.of("k", "v"), null, null, null, recommendCallback(), true);
		await();
		JSONObject recommend = stored(server.recommends, 0);
		JSONObject params = recommend.getJSONObject("params");
		assertEquals("v android", params.get("k") + " " + params.get("_rt.sdk.osname"));
		assertFalse(params.has("_rt.uid") || params.has("_rt.sid") || params.has("color") || recommend.has("pushToken"));
		// An assign-only request asks for no items, so the callback gets an empty list.
		assertEquals(List.of("items []"), seen);
		assertEquals("guest", user.getTakeoverMember());
	}
}
