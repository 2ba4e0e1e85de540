package io.repro.android.http.request;

import io.repro.android.Log;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a request on its own thread so the caller can stop waiting on timeout or cancel() without
 * waiting for the network call to return. All shared state is guarded by lock.
 */
public class ResponsiveURLRequest {

    private final Object lock = new Object();
    private Thread mRequestThread, mConnectionThread;
    private boolean isCancelled = false;
    private boolean isWaiting = false;

    private IOException mIOException = null;
    private IllegalStateException mIllegalStateException = null;
    private Throwable mThrowable = null;
    private Response mResponse = null;

    /**
     * Interrupts only while a caller is blocked in performRequestWithTimeout; outside that window
     * both thread fields may be stale or null.
     */
    private void stop() {
        synchronized (lock) {
            if (isWaiting) {
                try {
                    if (mRequestThread != null) mRequestThread.interrupt();
                    if (mConnectionThread != null) mConnectionThread.interrupt();
                } catch (SecurityException e) {
                    Log.v("security exception caught during interrupt", e);
                }
            }
        }
    }

    /**
     * Once cancelled, the flag is never reset, so later calls to performRequestWithTimeout return
     * null at once.
     */
    public void cancel() {
        synchronized (lock) {
            isCancelled = true;
            stop();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return isCancelled;
        }
    }

    /**
     * This executes given request responsively against cancels or timeouts, returning a response or
     * an exception. This would be useful if you put this in a background thread and manager queue,
     * but need to send instant and strict timeouts for a request from the caller of this method.
     */
    public Response performRequestWithTimeout(final Request request, long timeout,
                                              final boolean useCompression)
            throws IOException, TimeoutException
    {
        // Counted down exactly once by the connection thread, in its finally block, whatever the
        // outcome.
        final CountDownLatch latch = new CountDownLatch(1);
        boolean success = false;

        synchronized (lock) {
            // isCancelled() takes lock again; this is allowed because Java monitors are reentrant.
            if (isCancelled()) return null;
            // The results of an earlier request on this instance must not answer this one.
            mResponse = null;
            mIOException = null;
            mIllegalStateException = null;
            mThrowable = null;

            // create thread for actual network operation execution
            mConnectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response = null;
                    IOException ioException = null;
                    IllegalStateException illegalStateException = null;
                    Throwable throwable = null;
                    try {
                        if (useCompression) {
                            response = request.executeForBinary();
                        } else {
                            response = request.execute();
                        }
                    } catch (IOException e) {
                        // TODO trap java.io.EOFException to save caller from waiting timeout period?
                        ioException = e;
                    } catch (IllegalStateException e) {
                        illegalStateException = e;
                    } catch (Throwable e) {
                        throwable = e;
                    } finally {
                        // Results are written under lock, and only while this thread is still the
                        // request's connection thread: one that its caller gave up on must not
                        // answer a later request. The countDown/await pair orders these writes
                        // before the caller's reads.
                        synchronized (lock) {
                            if (mConnectionThread == Thread.currentThread()) {
                                mResponse = response;
                                mIOException = ioException;
                                mIllegalStateException = illegalStateException;
                                mThrowable = throwable;
                            }
                        }
                        latch.countDown();
                    }
                }
            }, "io.repro.android.message.data.ResponsiveURLRequest");

            mConnectionThread.start();
            // Set together with isWaiting inside lock so cancel() sees either nothing to interrupt
            // or both threads.
            mRequestThread = Thread.currentThread();
            isWaiting = true;
        }

        // block current thread
        try {
            // Returns false when timeout milliseconds pass first; an interrupt from cancel() lands
            // in the catch with success still false.
            success = latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.v("Latch waiting for performRequestSynced has been interrupted", e);
        } finally {

            synchronized (lock) {
                // Clears any interrupt that cancel() delivered to this thread, so it does not leak
                // into the caller's later blocking calls.
                Thread.interrupted(); // This clears interrupted flags and must happen before
                // sending interrupt to connection thread
                isWaiting = false;
                mRequestThread = null;

                // A cancel already interrupted the connection thread, so it is only interrupted
                // here on timeout or stray interrupt.
                if (!isCancelled() && !success) {
                    // Cancel connection thread to prevent unnecessary network traffic
                    try {
                        mConnectionThread.interrupt();
                    } catch (SecurityException e) {
                        Log.v("security exception caught during interrupt", e);
                    }
                }

                mConnectionThread = null;
            }
        }

        // Cancellation wins over timeout and over any result the request produced.
        if (isCancelled()) {
            return null;
        }

        // Reached on timeout and also when the wait was interrupted without cancel().
        if (!success) {
            throw new TimeoutException("performRequestSynced has exceeded the timeout");
        }

        if (mIOException != null) {
            // IOException will be thrown and can be handled by users normally with try-catch.
            throw mIOException;
        }

        if (mIllegalStateException != null) {
            // Relayed from the connection thread to this current one, so re-throwing here.
            throw mIllegalStateException;
        }

        // Only the message is kept; the original Throwable and its stack trace are not chained
        // into the IOException.
        if (mThrowable != null) {
            throw new IOException("converted unexpected exception to IOException: " + mThrowable.getMessage());
        }

        return mResponse;
    }

    /**
     * Subclass of IOException, so callers catching IOException also receive timeouts unless they
     * catch this first.
     */
    public static class TimeoutException extends IOException {
        public TimeoutException(String detailMessage) {
            super(detailMessage);
        }
    }

}
