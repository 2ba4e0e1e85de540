/*
 * Holds the outcome of one API call: status, numeric code, message, any exception, and the server
 * clock as epoch milliseconds, parsed from an RFC 1123 style date string such as a "Date" header
 * value.
 */
package app.client;

import java.text.SimpleDateFormat;
import java.util.Locale;

import sdk.SdkLogger;

public final class ApiResponse {
	
	public StatusCode status;
	public long serverTime;
	public int code;
	public String message;
	public Exception error;
	public static SimpleDateFormat serverDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	
	public ApiResponse(StatusCode status, int code, String message, String serverTime, Exception error) {
		this.status = status;
		this.code = code;
		this.message = message;
		this.error = error;
		try {
			// SimpleDateFormat is not thread-safe, so every parse locks the shared formatter; a
			// null or unparsable date string is logged and leaves serverTime at -1.
			synchronized (ApiResponse.serverDateFormat) {
				this.serverTime = ApiResponse.serverDateFormat.parse(serverTime).getTime();
			}
		} catch (Exception e) {
			SdkLogger.logError(e);
			this.serverTime = -1L;
		}
	}

	public StatusCode getStatus() {
		return this.status;
	}

	public Exception getError() {
		return this.error;
	}

	public int getCode() {
		return this.code;
	}

	public long getServerTime() {
		return this.serverTime;
	}

	public String getMessage() {
		return this.message;
	}
}
