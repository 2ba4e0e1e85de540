package util;

/**
 * Checks on callbacks handed in by the app.
 */
public final class CallbackUtil {

	/**
	 * Throws NullPointerException with a fixed message for null; any other object passes.
	 */
	public static void checkNotNull(Object callback) {
		if (callback == null) {
			throw new NullPointerException("callback is null");
		}
	}
}
