package io.repro.android.http.request;

import java.io.IOException;

/**
 * Thrown when a request takes longer than its caller waits.
 */
public class TimeoutException extends IOException {

    public TimeoutException(String message) {
        super(message);
    }
}
