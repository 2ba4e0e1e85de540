package sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Params the app adds to every request that is not assign-only; they overwrite same-named keys.
 */
public final class ExtraParams {
	static volatile ExtraParams current;

	private final HashMap<String, String> params;

	ExtraParams(HashMap<String, String> params) {
		this.params = params;
	}

	/**
	 * The params set last, or null.
	 */
	public static ExtraParams get() {
		return current;
	}

	/**
	 * Replaces the params; null removes them.
	 */
	public static void set(Map<String, String> params) {
		// The map is copied in, so later changes by the caller don't reach requests.
		current = params != null ? new ExtraParams(new HashMap<String, String>(params)) : null;
	}

	public HashMap<String, String> toMap() {
		// Each call returns a fresh copy, so changing it leaves the stored params as they are.
		return new HashMap<String, String>(this.params);
	}
}
