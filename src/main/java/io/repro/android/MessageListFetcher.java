/*
 * Fetches the in-app message list with an HTTP GET and passes the parsed array, or null on any
 * failure, to a Callback. A singleton owns one single-thread executor, and each fetch runs on it.
 * initialize must set the URL, interval, device ID and first-launch flag first, and it recreates
 * the executor after a shutdown. fetchOnce queues a single fetch. start queues a loop that sleeps
 * for the interval and then fetches, until refetch is disabled, the sleep is interrupted or the
 * executor shuts down. Because both share one thread, a fetchOnce queued behind a running loop
 * waits until that loop ends.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Build;

import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * メッセージリスト API をコールし、インアップ・メッセージのリストを取得する。
 */
public class MessageListFetcher {

    public interface Callback {
        /**
         * messageList is null when the fetch failed or was skipped. startedSessionId echoes the ID
         * given to start or fetchOnce.
         */
        void onCompleted(final JSONArray messageList, final String startedSessionId);
    }

    private static final String EXECUTOR_NAME_PREFIX = "io.repro.android.message_list_fetcher";
    private static final int CONNECTION_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;
    // connectionTimeout + readTimeout + 例外処理分を追加して設定する
    private static final int THREAD_TIMEOUT_MS = CONNECTION_TIMEOUT_MS +  READ_TIMEOUT_MS + 100;

    private static final MessageListFetcher sInstance = new MessageListFetcher();

    /**
     * One request object, reused for every fetch, and all fetches run on the executor thread.
     */
    private final ResponsiveURLRequest mRequest = new ResponsiveURLRequest();
    private String mListApiUrl;
    /**
     * Milliseconds, passed straight to Thread.sleep before each periodic fetch.
     */
    private int mRefetchInterval;
    private ExecutorService mExecutor;
    private String mDeviceId;
    private boolean mIsFirstLaunchWithinInstallDataRange;
    /**
     * This is volatile because the loop thread clears it, while start() reads it under the
     * monitor. shutdown() clears it for a loop that it dropped before it ran. It lets only one
     * periodic loop run at a time.
     */
    private volatile boolean mIsPeriodicalFetcherRunning = false;

    private MessageListFetcher() {
        mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
    }

    public static MessageListFetcher getInstance() {
        return sInstance;
    }

    private Request buildGetRequest(final int connectionTimeoutMs, final int readTimeoutMs, final String urlString) {
        return new Request.Builder(Request.HttpMethod.GET, urlString)
                .setConnectionTimeout(connectionTimeoutMs)
                .setReadTimeout(readTimeoutMs)
                .build();
    }

    /**
     * The idfv parameter comes from DeviceID.get(), not from mDeviceId. Uri.Builder
     * percent-encodes each value.
     */
    private String buildUrl(final String baseUrl) {
        return Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("idfv", DeviceID.get())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", "5.18.0")
                .appendQueryParameter("token", Config.getToken())
                .appendQueryParameter("user_annotation", Config.getUserID())
                .appendQueryParameter("is_first_launch", String.valueOf(mIsFirstLaunchWithinInstallDataRange))
                .build()
                .toString();
    }

    /**
     * Returns null on each failure. A 2xx status, a non-empty body and an "in_app_messages" array
     * are all required. For example, 204 with no body gives null, and a body without that key
     * throws JSONException, which also gives null.
     */
    private JSONArray checkAndParseResponse(final Response response) {
        if (response == null) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }
        final int status = response.getStatus();
        if (status < 200 || 300 <= status) {
            Log.e("Failed to fetch a message list because it returns error status. (" + status + ")");
            return null;
        }
        final byte[] bytes = response.getResponseBody();
        if (bytes == null) {
            Log.e("Failed to fetch a message list because its response's byte is zero.");
            return null;
        }
        // Decodes with the platform default charset.
        final String jsonStr = new String(bytes);
        if (jsonStr.isEmpty()) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }
        try {
            return new JSONObject(jsonStr).getJSONArray("in_app_messages");
        } catch (JSONException e) {
            Log.e("Failed to fetch a message list because the response is invalid JSON string.");
            return null;
        }
    }

    private int getSleepTime() {
        return mRefetchInterval;
    }

    private boolean hasNotEnoughProperties() {
        final String annotation = Config.getUserID();
        // On first launch the device ID alone is required. Otherwise either the device ID or the
        // user annotation is enough. For example, an empty device ID with annotation "u1" returns
        // false (fetch proceeds), but on first launch it returns true (skip).
        return mIsFirstLaunchWithinInstallDataRange ? mDeviceId == null || mDeviceId.isEmpty() : (mDeviceId == null || mDeviceId.isEmpty()) && (annotation == null || annotation.isEmpty());
    }

    private boolean isRefetchEnabled() {
        // The loop keeps going only while the user is opted in and the session is ACTIVE.
        return OptInStatus.isOptedIn() && Session.getState() == Session.State.ACTIVE;
    }

    private void waitIntervalAndRunningTasks() throws InterruptedException {
        // The sleep comes first, so the first periodic fetch happens one interval after start.
        Thread.sleep(getSleepTime());
    }

    /**
     * Keeps only id and variant_group_id. It stops at the first malformed entry, so only the
     * entries before it are logged.
     */
    private String buildLogMessage(final JSONArray messages) {
        final JSONArray logMessages = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            final JSONObject message = new JSONObject();
            try {
                message.put("id", messages.getJSONObject(i).getString("id"));
                message.put("variant_group_id", messages.getJSONObject(i).getString("variant_group_id"));
            } catch (JSONException exception) {
                Log.d("Received an invalid message list.");
                break;
            }
            logMessages.put(message);
        }
        return logMessages.toString();
    }

    private JSONArray fetch() {
        // A missing URL fails the assertion and yields null rather than a request.
        if (mListApiUrl == null || mListApiUrl.isEmpty()) {
            Assert.assertFailed("Failed to fetch a message list: no dest url");
            return null;
        }

        final Request request = buildGetRequest(
                CONNECTION_TIMEOUT_MS,
                READ_TIMEOUT_MS,
                buildUrl(mListApiUrl)
        );

        Response response;
        try {
            response = mRequest.performRequestWithTimeout(request, THREAD_TIMEOUT_MS, false);
        } catch (IOException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }

        final JSONArray messages = checkAndParseResponse(response);
        if (messages == null) {
            return null;
        }
        Log.d("Received a message list. " + buildLogMessage(messages));
        return messages;
    }

    /**
     * Synchronized with start, fetchOnce and shutdown. Replacing a shut-down executor lets start
     * and fetchOnce work again. It does not touch the running flag.
     */
    public synchronized void initialize(final String apiUrlString, final int refetchInterval, final String deviceId, final boolean isFirstLaunch) {
        mListApiUrl = apiUrlString;
        mRefetchInterval = refetchInterval;

        // shutdown() 済みの場合は Executor を再生成する
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
        }

        mIsFirstLaunchWithinInstallDataRange = isFirstLaunch;
        mDeviceId = deviceId;
    }

    /**
     * 一定間隔でメッセージリストを再取得するタスクを開始する。
     * shutdown() が呼び出されるか、再取得が無効になるとタスクを終了する。
     */
    public synchronized void start(final String sessionId, final Callback callback) {
        // After shutdown and before initialize, start does nothing.
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.d("MessageListFetcher#start: The Executor has already been shut down.");
            return;
        }

        if (mIsPeriodicalFetcherRunning) {
            Log.d("MessageListFetcher#start: The refetcher is already running");
            return;
        }
        // Set under the monitor before queueing, so a second start returns until the loop clears
        // the flag.
        mIsPeriodicalFetcherRunning = true;

        mExecutor.execute(new Runnable() {
            public void run() {
                while (!mExecutor.isTerminated() && !mExecutor.isShutdown()) {
                    try {
                        waitIntervalAndRunningTasks();
                    } catch (InterruptedException e) {
                        Log.d("MessageListFetcher#start: The sleep process has been interrupted.");
                        break;
                    }

                    if (!isRefetchEnabled()) {
                        break;
                    }

                    if (hasNotEnoughProperties()) {
                        Log.d("MessageListFetcher#start: The refetching task was skipped because the UserAnnotation and IDFV could not be obtained.");
                        // Skips both the fetch and the callback and goes back to sleep.
                        continue;
                    }

                    final JSONArray msgList = fetch();
                    if (msgList == null) {
                        Log.d("Failed to fetch a message list.");
                    } else {
                        Log.d("Succeeded to fetch a message list.");
                    }

                    // Called once per fetching iteration, with null on failure.
                    callback.onCompleted(msgList, sessionId);
                }

                // Reached on every break and when the executor shuts down, which lets start queue
                // a new loop.
                mIsPeriodicalFetcherRunning = false;
                Log.d("MessageListFetcher#start: Periodic refetch was interrupted.");
            }
        });
    }

    /**
     * Orderly shutdown, then waits up to 1000 ms. If a task is still running, shutdownNow
     * interrupts it (for example, the loop's sleep) and returns the queued tasks it removed.
     * Holding the monitor blocks start, fetchOnce and initialize during the wait.
     */
    public synchronized void shutdown() {
        mExecutor.shutdown();
        try {
            if (!mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                // start() queues its loop behind fetchOnce's task. A loop dropped from the queue
                // here never runs, so it cannot clear the flag itself.
                if (!mExecutor.shutdownNow().isEmpty()) {
                    mIsPeriodicalFetcherRunning = false;
                }
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }
    }

    public synchronized void fetchOnce(final String sessionId, final Callback callback) {
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            // Runs the callback with null on the caller's thread instead of queueing.
            callback.onCompleted(null, sessionId);
            Log.d("MessageListFetcher#fetchOnce: The Executor has already been shut down.");
            return;
        }

        mExecutor.execute(new Runnable() {
            public void run() {
                // Same property check as the loop, but here the callback still gets null instead
                // of being skipped.
                if (hasNotEnoughProperties()) {
                    Log.d("MessageListFetcher#fetchOnce: The Message List API was not called because the UserAnnotation and IDFV could not be obtained.");
                    callback.onCompleted(null, sessionId);
                    return;
                }

                final JSONArray msgList = fetch();

                if (msgList == null) {
                    Log.d("Failed to fetch a message list.");
                } else {
                    Log.d("Succeeded to fetch a message list.");
                }

                callback.onCompleted(msgList, sessionId);
            }
        });
    }
}
