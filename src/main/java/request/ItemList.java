package request;

import java.util.List;

/**
 * The item ids a recommend request is about; null for none.
 */
public final class ItemList {
	final List<String> ids;

	/**
	 * Null ids are sent as an empty items array.
	 */
	public ItemList(List<String> ids) {
		this.ids = ids;
	}
}
