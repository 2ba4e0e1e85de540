package request;

/**
 * Who the requests are sent for: app, user and device ids, a takeover member (an earlier id the
 * user is moved from, cleared once the server took it), an object id read once, and an optional
 * header that every request carries.
 */
public final class UserInfo {
	private final String appId;
	private final String userId;
	private final String deviceId;
	private final boolean recommendEnabled;
	/**
	 * These fields are volatile so that a value set on one thread is seen by reads on any other.
	 */
	private volatile String objectId;
	/**
	 * Null when no takeover is pending.
	 */
	private volatile String takeoverMember;
	private volatile String headerName;
	private volatile String headerValue;

	public UserInfo(String appId, String userId, String deviceId, boolean recommendEnabled) {
		this.appId = appId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.recommendEnabled = recommendEnabled;
	}

	public String getAppId() {
		return this.appId;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public boolean isRecommendEnabled() {
		return this.recommendEnabled;
	}

	public String getObjectId() {
		return this.objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * Cleared by the reader after use, because the id is read only once.
	 */
	public void clearObjectId() {
		this.objectId = null;
	}

	public String getTakeoverMember() {
		return this.takeoverMember;
	}

	public void setTakeoverMember(String takeoverMember) {
		this.takeoverMember = takeoverMember;
	}

	public void clearTakeoverMember() {
		this.takeoverMember = null;
	}

	public String getHeaderName() {
		return this.headerName;
	}

	public String getHeaderValue() {
		return this.headerValue;
	}

	public void setHeader(String name, String value) {
		this.headerName = name;
		this.headerValue = value;
	}
}
