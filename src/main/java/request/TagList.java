package request;

import java.util.List;

/**
 * Tags that recommended items are filtered by.
 */
public final class TagList {
	final List<String> tags;

	/**
	 * Sent as the tags array of a recommend request when not null.
	 */
	public TagList(List<String> tags) {
		this.tags = tags;
	}
}
