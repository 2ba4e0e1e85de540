package app.client;

/**
 * OK for a 2xx answer; ERROR for any other answer or when no answer came.
 */
public enum StatusCode {
	OK,
	/**
	 * A 3xx answer also counts as ERROR.
	 */
	ERROR
}
