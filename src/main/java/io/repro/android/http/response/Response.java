package io.repro.android.http.response;

/**
 * The status and body of an HTTP response.
 */
public class Response {

    private final int mStatus;
    private final byte[] mResponseBody;

    /**
     * Keeps the array as passed, not a copy; the status can be any code, error statuses included.
     */
    public Response(int status, byte[] responseBody) {
        mStatus = status;
        mResponseBody = responseBody;
    }

    public int getStatus() {
        return mStatus;
    }

    /** The body bytes, empty when the server sent none. */
    public byte[] getResponseBody() {
        return mResponseBody;
    }
}
