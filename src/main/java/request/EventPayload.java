package request;

import java.util.Map;

/**
 * Event attributes, user data and filter tags of a recommend request; each may be null.
 */
public final class EventPayload {
	final Map<String, String> events;
	final UserData userData;
	final TagList tagList;

	/**
	 * Parts that are null are left out of the body instead of being sent empty.
	 */
	public EventPayload(Map<String, String> events, UserData userData, TagList tagList) {
		this.events = events;
		this.userData = userData;
		this.tagList = tagList;
	}
}
