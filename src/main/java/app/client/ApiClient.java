package app.client;

import net.RequestConfig;

/**
 * Makes requests to the API server. Its base URL (scheme, host, port and an optional path prefix)
 * is a setting of the app; no host is named here.
 */
public final class ApiClient {
	/**
	 * This field is volatile, so a URL set on one thread is seen by threads that build requests.
	 */
	static volatile String baseUrl;

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public static ApiRequest create(RequestConfig config) throws ClientException {
		String base = baseUrl;
		if (base == null || base.length() == 0) {
			throw new ClientException("API base URL is not set", null);
		}
		return new ApiRequest(base.endsWith("/") ? base.substring(0, base.length() - 1) : base, config);
	}
}
