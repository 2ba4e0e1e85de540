/*
 * Sends tracking and recommendation requests, attaching user, session, push-token and extra
 * parameters, and keeps each request in a pending list until its success or failure callback
 * removes it. Bookkeeping keys (takeoverMember, sessionId, pushInfo) stored in each request's
 * params serve two ends: buildParams leaves out a key while any pending request already carries
 * it, and on an OK response onRequestFinished clears the takeover member or session, or reports
 * the token. A TokenManager exists only in the two push modes; it is refreshed before each send
 * when expired, and its callbacks can send an empty track event. The send and callback entry
 * points synchronize on this instance, so the pending lists and user state change under one lock.
 */
package app.client;

import android.app.Application;

import util.CallbackUtil;
import sdk.ExtraParams;
import sdk.SdkConfig;
import sdk.SdkLogger;
import net.RequestConfig;
import request.BaseRequest;
import request.EventPayload;
import request.ItemList;
import request.RecommendRequest;
import request.SdkMetadata;
import request.TagList;
import request.TrackRequest;
import request.UserData;
import request.UserInfo;
import request.Endpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventTracker implements TrackRequest.Listener, RecommendRequest.Listener, TokenManager.Listener {
	/**
	 * When non-null, buildRequest passes it to every request through setChannelId; the constructor
	 * leaves it null.
	 */
	public String channelId;
	/**
	 * Requests that have been executed and not yet answered; hasPendingKey scans this list and the
	 * recommend list, and each request is removed in its own success or failure callback.
	 */
	public ArrayList<TrackRequest> trackRequests;
	public ArrayList<RecommendRequest> recommendRequests;
	public UserInfo userInfo;
	public Endpoint endpoint;
	/**
	 * Null unless a push mode is enabled, so every use checks it first.
	 */
	public TokenManager tokenManager;
	public Application application;
	public String sessionId;
	/**
	 * Sent as _rt.sid by buildParams; clearSessionId sets it to null once an OK response arrives
	 * for a request that carried a matching sessionId entry.
	 */
	public String currentSessionId;

	public EventTracker(Application application, UserInfo userInfo, SdkConfig.PushMode pushMode) {
		this.trackRequests = new ArrayList<>();
		this.recommendRequests = new ArrayList<>();
		this.endpoint = new Endpoint();
		this.channelId = null;
		this.sessionId = null;
		this.currentSessionId = null;
		this.userInfo = userInfo;
		this.application = application;
		this.tokenManager = null;
		// The manager gets this tracker as its listener, so onTokenChanged and onTokenError report
		// back here; refresh() is called at once rather than waiting for the first send.
		if (pushMode == SdkConfig.PushMode.Enabled || pushMode == SdkConfig.PushMode.RtoasterFCMInstanceEnabled) {
            this.tokenManager = new TokenManager(this.application, pushMode, this);
            this.tokenManager.refresh();
        }
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void trackEvent(String path, String eventName, Map<String, String> params, SdkConfig.TrackCallback listener) throws ClientException {
        Endpoint endpoint = Endpoint.resolve(eventName, this.endpoint);
		sendTrack(path, endpoint, params, listener);
	}

	public final synchronized void sendTrack(String pathName, Endpoint endpoint, Map<String, String> params, SdkConfig.TrackCallback listener) throws ClientException {
		// Both send paths call this first, so an expired token is refreshed before the parameters
		// are built.
		refreshTokenIfNeeded();		
		// The caller's map is copied because buildParams and the extras write _rt.* keys into it;
		// a null map becomes an empty one.
		Map<String, String> requestParams = params != null ? new HashMap<String, String>(params) : new HashMap<String, String>();
        HashMap<String, Object> trackerParams = buildParams(requestParams, false);
        if (listener != null) {
        	// Stored under the key that onTrackSent and onTrackFailed look up.
        	trackerParams.put("trackListener", listener);
        }
        SdkMetadata metadata = new SdkMetadata(requestParams);
        String pushInfo = (String) trackerParams.get("pushInfo");
        TrackRequest request = new TrackRequest(endpoint, pushInfo, metadata, this);
        request.params = trackerParams;		
        request.execute(buildRequest(pathName));
        // Added after execute; while pending, its bookkeeping keys make later buildParams calls
        // skip the same keys.
        addPendingTrack(request);
	}
	
	public synchronized void requestRecommendations(String pathName, String eventName,
			List<String> itemIds, Map<String,String> options, Map<String,String> events, 
			Map<String,String> users, List<String> filterTags, SdkConfig.RecommendCallback listener, 
			boolean isAssignOnly) throws ClientException {

		refreshTokenIfNeeded();

		Endpoint endpoint = Endpoint.resolve(eventName, this.endpoint);

		Map<String, String> requestParams = options != null ? new HashMap<String, String>(options) : new HashMap<String, String>();
		// With isAssignOnly true, buildParams adds no user, session, push or extra parameters,
		// only the two OS keys.
		HashMap<String, Object> trackerParams = this.buildParams(requestParams, isAssignOnly);
		if (listener != null) {
			trackerParams.put("recommendListener", listener);
		}

		SdkMetadata meta = new SdkMetadata(requestParams);
		String pushInfo = (String) trackerParams.get("pushInfo");
		UserData userData = null;
		if (users != null) {
			userData = new UserData(users);
		}
		TagList tagList = null;
		if (filterTags != null) {
			tagList = new TagList(filterTags);
		}
		EventPayload eventData = new EventPayload(events, userData, tagList);
		ItemList itemList = new ItemList(itemIds);
		RecommendRequest request = new RecommendRequest(endpoint, pushInfo, meta, itemList, eventData, this);
		request.params = trackerParams;
		request.execute(buildRequest(pathName), isAssignOnly);
		addPendingRecommend(request);
	}

	public final ApiRequest buildRequest(String pathName) throws ClientException {
		// A null or empty path falls back to Endpoint.defaultName().
		String path = (pathName != null && pathName.length() != 0) ? pathName : Endpoint.defaultName();
		Endpoint endpoint = new Endpoint(path);
		// The user id comes from resolveUserId: takeover member first, then user id, then device
		// id.
		RequestConfig config = new RequestConfig(this.userInfo.getAppId(),
				resolveUserId(), endpoint.getPath());

		ApiRequest request = ApiClient.create(config);
		String headerName = this.userInfo.getHeaderName();
		String headerValue = this.userInfo.getHeaderValue();

		// The custom header is set only when both its name and its value are present.
		if (headerName != null && headerValue != null) {
			request.setHeader(headerName, headerValue);
		}
		if (this.channelId != null) {
			request.setChannelId(this.channelId);
		}

		return request;
	}

	/**
	 * Clears the stored takeover member only if it still equals the value this request sent and
	 * the response is OK, so a value that changed while the request was in flight is kept for the
	 * next request.
	 */
	public final void clearTakeoverMember(BaseRequest request, ApiResponse response) {
		if ((request.params != null) && (request.params.containsKey("takeoverMember"))) {
			String takeoverMember = (String) request.params.get("takeoverMember");
			String currentTakeoverMember = this.userInfo.getTakeoverMember();
			if ((currentTakeoverMember != null) && 
					(currentTakeoverMember.compareTo(takeoverMember) == 0) && 
					(response != null) && 
					(response.getStatus() == StatusCode.OK)) {
				this.userInfo.clearTakeoverMember();
			}
		}
	}
	
	/**
	 * Hands the token this request sent, together with the server time, to the token manager, but
	 * only after an OK response.
	 */
	public final void reportPushToken(BaseRequest request, ApiResponse response) {
		if ((this.tokenManager != null) &&
				(request.params != null) && 
				(request.params.containsKey("pushInfo")) && 
				(response != null) && 
				(response.getStatus() == StatusCode.OK)) {
			String pushToken = (String) request.params.get("pushInfo");
			this.tokenManager.updatePushInfo(pushToken, response.getServerTime());
		} 
	}
	
	public final void clearSessionId(BaseRequest request, ApiResponse response) {
		if ((request.params != null) && (request.params.containsKey("sessionId"))) {
			String sessionId = (String) request.params.get("sessionId");
			String currentSessionId = this.currentSessionId;
			if ((sessionId != null) && 
					(currentSessionId.compareTo(sessionId) == 0) && 
					(response != null) && 
					(response.getStatus() == StatusCode.OK)) {
				this.currentSessionId = null;
			}
		}
	}

	/**
	 * Called only from the two success callbacks; the failure callbacks skip it, so takeover
	 * member and session stay set and go out again on a later request. A serverTime of -1 from a
	 * failed date parse fails the check and is not synced.
	 */
	public final void onRequestFinished(BaseRequest request, ApiResponse response) {
		clearTakeoverMember(request, response);
		reportPushToken(request, response);
		clearSessionId(request, response);
		
		if (response != null) {
			long serverTime = response.getServerTime();
			if ((serverTime > 0L) && 
				(this.tokenManager != null)) {
				this.tokenManager.syncServerTime(serverTime);
			}
		}
	}
	
	public final void addPendingTrack(TrackRequest request) {
		this.trackRequests.add(request);
	}

	public final void addPendingRecommend(RecommendRequest request) {
		this.recommendRequests.add(request);
	}

	/**
	 * Example: with no takeover member and user id "u1", returns "u1"; with neither set, returns
	 * the device id.
	 */
	public final String resolveUserId() {
		String userId = this.userInfo.getTakeoverMember();
		if (userId != null) {
			return userId;
		}

		userId = this.userInfo.getUserId();
		if (userId != null) {
			return userId;
		}

		return this.userInfo.getDeviceId();
	}

	@Override
	public synchronized void onTrackSent(TrackRequest request, ApiResponse response, ClientException error) {
		// Removing first means hasPendingKey no longer sees this request's keys during the
		// follow-up work.
		trackRequests.remove(request);
		onRequestFinished(request, response);
		if (request.params.containsKey("trackListener")) {
			CallbackUtil.checkNotNull(request.params.get("trackListener"));
			((SdkConfig.TrackCallback) request.params.get("trackListener")).onSuccess();
		}
	}

	@Override
	public synchronized void onTrackFailed(TrackRequest request, ClientException error) {
		trackRequests.remove(request);
		if (request.params.containsKey("trackListener")) {
			CallbackUtil.checkNotNull(request.params.get("trackListener"));
			((SdkConfig.TrackCallback) request.params.get("trackListener")).onFailure(error);
		}
	}

	@Override
	public synchronized void onRecommendSucceeded(RecommendRequest request, ArrayList items, ApiResponse response) {
		recommendRequests.remove(request);
		onRequestFinished(request, response);
		if (request.params.containsKey("recommendListener")) {
			SdkConfig.RecommendCallback listener = (SdkConfig.RecommendCallback) request.params.get("recommendListener");
			listener.onSuccess(items);
		}
	}

	@Override
	public synchronized void onRecommendFailed(RecommendRequest request, ClientException error) {
		recommendRequests.remove(request);
		if (request.params.containsKey("recommendListener")) {
			SdkConfig.RecommendCallback listener = (SdkConfig.RecommendCallback) request.params.get("recommendListener");
			listener.onFailure(error);
		}
	}

	/**
	 * Fills two maps: requestParams (the caller's copy, later wrapped in SdkMetadata) gets the
	 * _rt.* values to send, and the returned map becomes request.params, holding bookkeeping keys
	 * and OS info.
	 */
	public final HashMap<String, Object> buildParams(Map<String, String> requestParams, boolean isAssignOnly) {

		HashMap<String, Object> trackerParams = new HashMap<String, Object>();

		if (!isAssignOnly) {
			// Skipped while another pending request carries a takeover member, so at most one
			// request sent by this method carries takeoverMember at a time.
			if (!hasTakeoverMember()) {
				addUserParams(requestParams, trackerParams);
			}

			if (!hasSessionId()) {
				String sid = this.currentSessionId;
				if (sid != null) {
					requestParams.put("_rt.sid", sid);
					trackerParams.put("sessionId", this.sessionId);
				}
			}

			// Null when a pending request already carries a token or when there is no token
			// manager.
			String pushInfo = getPushInfo();
			if (pushInfo != null) {
				trackerParams.put("pushInfo", pushInfo);
			}

			// Extras are merged last, so putAll overwrites any _rt.uid, _rt.oid or _rt.sid already
			// in the map under the same key.
			ExtraParams extra = ExtraParams.get();
			if (extra != null) {
				HashMap<String, String> extraParams = extra.toMap();
				if (extraParams != null) {
					requestParams.putAll(extraParams);
				}
			}
		}

		// Added in every mode, assign-only included.
		trackerParams.put("_rt.sdk.osname", "android" );
		trackerParams.put("_rt.sdk.osver", SdkMetadata.version);

		return trackerParams;
	}

	/**
	 * The object id is cleared from userInfo as soon as it is read, whether or not it ends up in
	 * the request. Example: takeover member "m", no user id, object id "o" gives _rt.uid=o,
	 * _rt.oid=o and takeoverMember=m; with no takeover member nothing is added.
	 */
	public final void addUserParams(Map<String, String> requestParams, HashMap<String, Object> trackerParams) {
		String userId = this.userInfo.getUserId();
		String objectId = this.userInfo.getObjectId();
		if (objectId != null) {
			this.userInfo.clearObjectId();
		}

		String takeoverMember = this.userInfo.getTakeoverMember();
		if (takeoverMember != null) {
			if (userId != null) {
				requestParams.put("_rt.uid", userId);
				trackerParams.put("takeoverMember", takeoverMember);
			} else if (objectId != null) {
				requestParams.put("_rt.uid", objectId);
				requestParams.put("_rt.oid", objectId);
				trackerParams.put("takeoverMember", takeoverMember);
			}
		}

	}

	public final boolean hasTakeoverMember() {
		return hasPendingKey("takeoverMember");
	}

	public final String getPushInfo() {
		if (!hasPushInfo()) {
			if (this.tokenManager != null) {
				return this.tokenManager.getPushToken();
			}
		}
		return null;
	}

	public final boolean hasPushInfo() {
		return hasPendingKey("pushInfo");
	}

	public final boolean hasSessionId() {
		return hasPendingKey("sessionId");
	}

	/**
	 * Linear scan of both pending lists; requests with null params are ignored.
	 */
	public final boolean hasPendingKey(String key) {
		for (TrackRequest request : trackRequests) {
			if (request.params != null) {
				if (request.params.containsKey(key)) {
					return true;
				}
			}
		}
		for (RecommendRequest request : recommendRequests) {
			if (request.params != null) {
				if (request.params.containsKey(key)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public synchronized void onTokenChanged(TokenManager source, String pushToken, boolean refreshed) {
		if (SdkConfig.isDebugEnabled()) {
			SdkLogger.log("current token changed[" + (refreshed ? "true" : "false") + "] : " + pushToken);
		}
		if (this.tokenManager != null) {
			if (pushToken != null) {
				// Acts only on a refreshed token while no pending request carries one: it saves
				// the token and, when recommendations are on and a takeover member is set, sends a
				// track with no path, event, params or callback to deliver it.
				if (refreshed && !this.hasPushInfo()) {
					this.tokenManager.saveToken(pushToken);
					UserInfo userInfo = this.userInfo;
					if ((userInfo != null) && (userInfo.isRecommendEnabled()) && (userInfo.getTakeoverMember() != null)) {
						try {
							this.trackEvent(null, null, null, null);
						} catch (Exception e) {
							SdkLogger.logError(e);
						}
					}
				}
			} 
		}
		
	}

	@Override
	public synchronized void onTokenError(TokenManager source, Exception error) {
		// Token errors go only to the SDK error reporter; pending requests are left alone.
		SdkConfig.reportError(error);
		
	}
	
	public synchronized void onNetworkRestored() {
		if (this.tokenManager == null) {
			return;
		}
		
		boolean isPendingToken = this.tokenManager.isPending();
		UserInfo userInfo = this.userInfo;
		// While a token is still pending and recommendations are enabled, an empty track event is
		// sent to retry delivery now that the network is back.
		if ((userInfo != null) && (userInfo.isRecommendEnabled()) && (isPendingToken)) {
			try {
				this.trackEvent(null, null, null, null);
			} catch (Exception e) {
				SdkLogger.logError(e);
			}
		}
	}
	
	public final void refreshTokenIfNeeded() {
		if ((this.tokenManager != null) && (this.tokenManager.isExpired())) {
			this.tokenManager.refresh();
		}
	}
}
