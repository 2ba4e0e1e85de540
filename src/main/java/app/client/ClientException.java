package app.client;

/**
 * A request could not be built or sent, or the server did not answer OK.
 */
public class ClientException extends Exception {

	/**
	 * cause is null where no exception led to this, as with an unset base URL.
	 */
	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
