package request;

import java.util.Map;

/**
 * User attributes sent with a recommend request.
 */
public final class UserData {
	final Map<String, String> attributes;

	/**
	 * Sent as the users object of a recommend request.
	 */
	public UserData(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
