package net;

/**
 * Who a request is for (app and user) and where it goes (path under the action).
 */
public final class RequestConfig {
	public final String appId;
	public final String userId;
	public final String path;

	/**
	 * All three fields are final and are kept exactly as given.
	 */
	public RequestConfig(String appId, String userId, String path) {
		this.appId = appId;
		this.userId = userId;
		this.path = path;
	}
}
