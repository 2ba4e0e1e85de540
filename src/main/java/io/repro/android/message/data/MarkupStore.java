package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.html.HtmlMessagePanel;
import io.repro.android.message.model.html.MessageApiURL;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Fetches the markup of HTML messages from the message API, ahead of time in the background or at
 * once when a message is about to show, and keeps it by message id.
 */
public class MarkupStore {
    /**
     * Used as both the connect and the read timeout, so fetch allows 2 * 3000 + 100 = 6100 ms
     * overall.
     */
    private static final int TIMEOUT_MS = 3000;
    /** In Silver Egg markup, this is replaced with the recommendation's JSON. */
    static final String SILVER_EGG_PLACEHOLDER = "{{silver_egg_recommendation}}";
    /**
     * Created on the first call to getInstance, under the class lock, so every caller shares one
     * store.
     */
    private static MarkupStore sInstance;

    /** The markup of one HTML message, with the Silver Egg recommendation it is shown with. */
    public static class HtmlMessage {
        private final MessageApiResponse mMessageApiResponse;
        private final String mSilverEggMessage;

        HtmlMessage(MessageApiResponse messageApiResponse, String silverEggMessage) {
            mMessageApiResponse = messageApiResponse;
            mSilverEggMessage = silverEggMessage;
        }

        public MessageApiResponse getMessageApiResponse() {
            return mMessageApiResponse;
        }

        /** @return the Silver Egg recommendation as JSON text, or null. */
        public String getSilverEggMessage() {
            return mSilverEggMessage;
        }

        /**
         * Every occurrence of the placeholder is replaced. Without a recommendation the literal
         * text null is inserted, so "var r = {{silver_egg_recommendation}};" becomes "var r =
         * null;".
         */
        public String getReplacedMarkupForSilverEgg() {
            return mMessageApiResponse.results.message.renderedHtml.replace(SILVER_EGG_PLACEHOLDER,
                    mSilverEggMessage == null ? "null" : mSilverEggMessage);
        }
    }

    /**
     * Keyed by message id and guarded by its own lock. Only successful fetches are stored, so a
     * failed one is tried again on the next call.
     */
    private final Map<String, HtmlMessage> mCache = new HashMap<>();
    /**
     * A single thread runs the queued fetches one at a time, in the order they were queued.
     */
    private final ExecutorService mExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.data.MarkupStore");
    /**
     * Futures of queued fetches, guarded by their own lock. They are kept until
     * cancelPrecachingTasks cancels and clears them.
     */
    private final List<Future<?>> mPrecachingTasks = new ArrayList<>();
    /**
     * Requests in flight on any thread, urgent ones included, so clearAllTasks can cancel them.
     */
    private final Set<ResponsiveURLRequest> mRunningRequests = new HashSet<>();

    public static synchronized MarkupStore getInstance() {
        if (sInstance == null) {
            sInstance = new MarkupStore();
        }
        return sInstance;
    }

    /** Queues the fetch of an HTML message's markup; Silver Egg markup is fetched when shown. */
    public void fetchMarkupDelayed(final InAppMessage message) {
        Panel panel = message.getPanel();
        // A message with no panel fails the instanceof test and returns here, so
        // isSilverEggMessage is never called on null.
        if (!(panel instanceof MessageApiURL) || panel.isSilverEggMessage()) {
            return;
        }
        synchronized (mPrecachingTasks) {
            mPrecachingTasks.add(mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchMarkupUrgent(message);
                }
            }));
        }
    }

    /** @return the cached markup, else the fetched one, or null when the fetch failed. */
    public HtmlMessage fetchMarkupUrgent(InAppMessage message) {
        // The lock is released before the network call. Two callers can therefore fetch the same
        // message at once, and the later put wins.
        synchronized (mCache) {
            if (mCache.containsKey(message.getId())) {
                return mCache.get(message.getId());
            }
        }
        // Runs outside the lock, so cache lookups are not held up for as long as 6100 ms.
        MessageApiResponse response = fetch(message);
        if (response == null) {
            return null;
        }
        HtmlMessage htmlMessage = new HtmlMessage(response, null);
        synchronized (mCache) {
            mCache.put(message.getId(), htmlMessage);
        }
        return htmlMessage;
    }

    /**
     * Fetches a Silver Egg message's markup and its recommendation for the given cookie and product.
     *
     * @param useCache whether cached markup may be used instead of fetching it again.
     * @return null when either fetch failed.
     */
    public HtmlMessage fetchMarkupUrgent(InAppMessage message, String cookie, String prodKey, boolean useCache) {
        // With useCache false the markup is always fetched again and not stored. With it true, the
        // plain fetch also fills the cache.
        HtmlMessage markup = useCache ? fetchMarkupUrgent(message) : null;
        MessageApiResponse response = markup != null ? markup.getMessageApiResponse() : fetch(message);
        // The recommendation needs the spec id and item count that only an HtmlMessagePanel
        // carries.
        if (response == null || !(message.getPanel() instanceof HtmlMessagePanel)) {
            return null;
        }
        String recommendation = SilverEggIntegration.fetchRecommendation(
                (HtmlMessagePanel) message.getPanel(), cookie, prodKey);
        // Not cached, since the recommendation depends on the cookie and product passed in.
        return recommendation == null ? null : new HtmlMessage(response, recommendation);
    }

    /**
     * Returns null on a panel without a message API URL, a non-200 status, an empty body, or an
     * I/O or JSON failure; those failures are not thrown.
     */
    private MessageApiResponse fetch(InAppMessage message) {
        if (!(message.getPanel() instanceof MessageApiURL)) {
            return null;
        }
        String url = ((MessageApiURL) message.getPanel()).buildMessageApiURL();
        Request request = new Request.Builder(Request.HttpMethod.GET, url)
                .setConnectionTimeout(TIMEOUT_MS)
                .setReadTimeout(TIMEOUT_MS)
                .build();
        ResponsiveURLRequest responsiveRequest = new ResponsiveURLRequest();
        // Registered before the request starts so clearAllTasks can cancel it. The finally block
        // removes it whatever the outcome.
        synchronized (mRunningRequests) {
            mRunningRequests.add(responsiveRequest);
        }
        try {
            Response response = responsiveRequest.performRequestWithTimeout(request, 2 * TIMEOUT_MS + 100, false);
            if (response == null || response.getStatus() != 200 || response.getResponseBody() == null) {
                Log.e("Message API: failed to fetch " + url);
                return null;
            }
            // The body is decoded as UTF-8. fromJson throws JSONException when results.message is
            // absent, and that is caught below.
            return MessageApiResponse.fromJson(new String(response.getResponseBody(), StandardCharsets.UTF_8));
        } catch (IOException | IllegalStateException | JSONException e) {
            Log.e("Message API: failed to fetch " + url + ": " + e.getMessage());
            return null;
        } finally {
            synchronized (mRunningRequests) {
                mRunningRequests.remove(responsiveRequest);
            }
        }
    }

    /** Drops the markup of messages that are no longer in the given list. */
    public void shrinkCache(List<InAppMessage> messages) {
        // Ids of the messages to keep. An empty list empties the cache.
        Set<String> ids = new HashSet<>();
        for (InAppMessage message : messages) {
            ids.add(message.getId());
        }
        synchronized (mCache) {
            // Removing keys from the key set removes their entries from the map.
            mCache.keySet().retainAll(ids);
        }
    }

    /**
     * cancel(true) interrupts a fetch that is running, and queued ones never start.
     */
    public void cancelPrecachingTasks() {
        synchronized (mPrecachingTasks) {
            for (Future<?> task : mPrecachingTasks) {
                task.cancel(true);
            }
            mPrecachingTasks.clear();
        }
    }

    /** Cancels the queued fetches and the requests that are running, urgent ones included. */
    public void clearAllTasks() {
        cancelPrecachingTasks();
        // The set is iterated under its lock. The removal in fetch's finally waits on the same
        // lock, so the set cannot change mid-loop.
        synchronized (mRunningRequests) {
            for (ResponsiveURLRequest request : mRunningRequests) {
                request.cancel();
            }
        }
    }
}
