/*
 * Picks an in-app message for an event and shows it as a fragment on the given activity, and
 * prefetches panel images and markup for unseen messages in the background. A trigger runs through
 * showGivenOrAvailableMessage on sExecutor, which takes the one-permit semaphore, chooses a
 * message and hands it to showMessageAndUnlock; every path from there gives the permit back.
 * mMessagePerActivity records which message each activity shows: showMessageOnActivity registers
 * an entry, dismissMessageOnActivity clears it, and both are synchronized on the manager.
 * BackgroundDownloader instances are swapped under resetDownloaderLock, and a stop flag ends each
 * one's pass.
 */
package io.repro.android.message;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Tracker;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.data.MessageApiResponse;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

public class InAppMessageManager {

    /**
     * Takes the semaphore wait and the HTML markup fetch off the UI thread; both
     * showGivenOrAvailableMessage and showHtmlInAppAction queue work here.
     */
    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.message.InAppMessageManager");
    private static InAppMessageManager sInstance = null;

    /**
     * Tracks which activity is holding the currently showing message.
     *
     * Use this along with #{mSemaphore}.
     */
    private WeakHashMap<Activity, InAppMessage> mMessagePerActivity = new WeakHashMap<>();

    /**
     * Ensures there's at most one message showing at a moment.
     *
     * Use this along with #{mMessagePerActivity} to ensure there's at most one instance of the same
     * message displaying even when there are multiple activities.
     */
    private final Semaphore mSemaphore = new Semaphore(1, true);

    /**
     * Lazily created process-wide instance; synchronized so concurrent first callers get the same
     * object.
     */
    public static synchronized InAppMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new InAppMessageManager();
        }
        return sInstance;
    }

    /**
     * One prefetch pass over a snapshot of the unseen messages; each restart makes a new instance,
     * so stopping an old one only ends that instance's loop.
     */
    public static class BackgroundDownloader {

        /**
         * Static, so every downloader instance queues its pass on this same executor.
         */
        private static ExecutorService sExecutorService = Utils.newSingleThreadExecutor(
                "io.repro.android.message.InAppMessageManager.BackgroundDownloader");

        /**
         * Caps how many panel image fetches one pass starts; messages without a panel do not count
         * toward it.
         */
        private static final int BACKGROUND_DOWNLOAD_LIMIT = 10;
        private boolean mIsStopped = false;

        private BackgroundDownloader() {
        }

        private synchronized boolean isStopped() {
            return mIsStopped;
        }

        /**
         * The unseen list is cloned on the caller's thread before the task is queued, so later
         * refreshes of the list do not change what this pass walks.
         */
        private synchronized void start(InAppMessageManager inAppMessageManager) {
            if (inAppMessageManager == null) {
                Assert.assertFailed("inAppMessageManager is null");
                return;
            }
            Log.v("BackgroundDownloader started");

            final List<InAppMessage> inAppMessageList =
                    inAppMessageManager.mInAppMessageList.getClonedUnseenMessages();

            sExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    ImageStore imageStore = ImageStore.getInstance(Utils.getApplication());
                    MarkupStore markupStore = MarkupStore.getInstance();
                    // Caches are trimmed to the snapshot first, so files for messages no longer
                    // unseen are dropped before new fetches begin.
                    imageStore.shrinkFileCache(inAppMessageList);
                    markupStore.shrinkCache(inAppMessageList);
                    int triedFetchingPanelImage = 0;
                    for (InAppMessage message : inAppMessageList) {
                        // Checked at the top of each iteration, so stop() from another thread or
                        // from the limit below takes effect before the next message.
                        if (isStopped()) {
                            break;
                        }

                        Panel panel = message.getPanel();
                        if (panel == null) {
                            // A message without a panel is skipped, not the rest of the pass.
                            continue;
                        }
                        imageStore.fetchPanelImageDelayed(panel);
                        triedFetchingPanelImage += 1;
                        // With 15 messages that all have panels, the 10th fetch calls stop() and
                        // its markup is still fetched, then the next iteration breaks: 10 images
                        // and 10 markups in all.
                        if (triedFetchingPanelImage >= BACKGROUND_DOWNLOAD_LIMIT) {
                            Log.v("BackgroundDownloader reached the limit");
                            stop();
                        }
                        markupStore.fetchMarkupDelayed(message);
                    }
                }
            });
        }

        /**
         * Synchronized with isStopped so the executor thread sees the flag set by the manager's
         * thread.
         */
        private synchronized void stop() {
            Log.v("BackgroundDownloader stopped");
            mIsStopped = true;
        }
    }

    private BackgroundDownloader mBackgroundDownloader;
    /**
     * Guards replacing and stopping mBackgroundDownloader so start, stop and restart never
     * interleave.
     */
    private static final Object resetDownloaderLock = new Object();
    /**
     * Holds unseen and shown messages; the downloader reads a clone of it and treatMessageAsShown
     * updates it.
     */
    private final InAppMessageList mInAppMessageList = new InAppMessageList();

    /**
     * The remaining public methods until showGivenOrAvailableMessage hand off to
     * mInAppMessageList, supplying the application context where it is needed.
     */
    public void archiveProperties(boolean required) {
        mInAppMessageList.archiveProperties(required, Utils.getApplication());
    }

    public void clear() {
        mInAppMessageList.clear();
    }

    public void setArchivePropertiesEnabled(boolean flag) {
        mInAppMessageList.setArchivePropertiesEnabled(flag);
    }

    public void unarchiveProperties() {
        mInAppMessageList.unarchiveProperties(Utils.getApplication());
    }

    /**
     * Shows the first available message triggered by the given event.
     *
     * @param parent     The current activity
     * @param event      The trigger event which occurred.
     */
    private void showGivenOrAvailableMessage(final Activity parent, final EventProtocol event) {
        // Hops to the UI thread only to check the FragmentManager; the selection work is then
        // moved to sExecutor so the semaphore wait never blocks the UI.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = parent.getFragmentManager();
                if (fm == null) {
                    return;
                }

                sExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Blocks until no other message is being presented; interruption returns
                        // without releasing because no permit was taken.
                        try {
                            mSemaphore.acquire();
                        } catch (InterruptedException e) {
                            Log.v("showGivenOrAvailableMessage: semaphore interrupted");
                            return;
                        }

                        // Every early return after the acquire releases the permit itself; once
                        // showMessageAndUnlock is called, that method owns the release.
                        List<InAppMessage> messages = mInAppMessageList.getAvailableMessages();
                        if (messages == null || messages.size() == 0) {
                            Log.v("No messages to show.");
                            mSemaphore.release();
                            return;
                        }

                        List<InAppMessage> messagesTriggered = new ArrayList<>();
                        // Keeps messages this event triggers, skipping those whose panel images
                        // have all failed; the first match in list order is shown.
                        for (InAppMessage message : messages) {
                            if (message.getTrigger().getsTriggeredBy(event)
                                    && !message.hasAllPanelsWithImageStatusFailed()) {
                                messagesTriggered.add(message);
                            }
                        }

                        if (messagesTriggered.size() == 0) {
                            Log.v("No message got triggered.");
                            mSemaphore.release();
                            return;
                        }

                        InAppMessage messageToShow = messagesTriggered.get(0);
                        messageToShow.setEventThatTriggeredThisMessage(event);
                        Log.v("Will present IAM which trigger: "
                                + messageToShow.getTrigger()
                                + "\n got triggered by event: "
                                + event);

                        // A false result means showMessageAndUnlock already released the
                        // semaphore, so only a log is needed here.
                        if (!showMessageAndUnlock(messageToShow, parent, event)) {
                            Log.v("Message not available, will not show.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread from showMessageAndUnlock after the message was registered on the
     * activity; each failure path calls dismissMessageOnActivity so the activity can show a
     * message again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showHtmlInAppAction(final InAppMessage toShow,
                                     final FragmentManager fragmentManager,
                                     final Activity activity,
                                     final Map<String, Object> eventProperties) {
        final boolean isSilverEgg = SilverEggIntegration.isSilverEggMessage(toShow);
        final String silverEggCookie = SilverEggIntegration.getCookie();
        final String silverEggProdKey = SilverEggIntegration.getProdKey();

        boolean shouldProceed = true;
        // A Silver Egg message without its required parameters is dropped before any network work.
        if (isSilverEgg && !SilverEggIntegration.hasRequiredParameters(toShow, silverEggCookie)) {
            Log.w("InAppMessageManager#showHtmlInAppAction: " +
                    "The required parameters for Silver Egg have not been set.");
            shouldProceed = false;
            dismissMessageOnActivity(activity, toShow);
        }
        // shouldProceed is false only via the branch above, which has already dismissed.
        if (!shouldProceed) {
            return;
        }

        // Fetch the markup off the UI thread
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MarkupStore.HtmlMessage message;

                // Silver Egg messages fetch markup with the cookie and product key; others use the
                // plain fetch.
                if (isSilverEgg) {
                    message = MarkupStore.getInstance().fetchMarkupUrgent(toShow,
                                                                          silverEggCookie,
                                                                          silverEggProdKey,
                                                                          false);
                } else {
                    message = MarkupStore.getInstance().fetchMarkupUrgent(toShow);
                }
                // A null result means the markup could not be fetched; the activity entry is
                // cleared so a later trigger can show something.
                if (message == null) {
                    Log.e("InAppMessageManager#showHtmlInAppAction: An error occurred.");
                    dismissMessageOnActivity(activity, toShow);
                    return;
                }
                MessageApiResponse messageApiResponse = message.getMessageApiResponse();
                String rawHtml = messageApiResponse.results.message.renderedHtml;
                String metadataJson = messageApiResponse.results.message.metadata;

                // Empty rendered HTML dismisses without logging; the success and blank checks
                // below log which case failed.
                if (rawHtml.isEmpty()) {
                    dismissMessageOnActivity(activity, toShow);
                } else {
                    // For Silver Egg the replaced markup is shown, while rawHtml only decides
                    // emptiness.
                    String htmlToShow = isSilverEgg ?
                            message.getReplacedMarkupForSilverEgg() : rawHtml;
                    if (messageApiResponse.success && !messageApiResponse.results.message.isBlank()) {
                        // The fragment is built here on the executor thread and only shown on the
                        // UI thread below.
                        final HtmlMessageFragment f =
                                HtmlMessageFragment.newInstance(toShow,
                                                                htmlToShow,
                                                                metadataJson,
                                                                silverEggCookie,
                                                                message.getSilverEggMessage(),
                                                                eventProperties);
                        // Fragments are shown on the UI thread only.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // IllegalStateException is what Android throws when a fragment
                                    // is shown after the activity saved its state; the entry is
                                    // cleared instead of crashing.
                                    f.show(fragmentManager, HtmlMessageFragment.class.getCanonicalName());
                                } catch (IllegalStateException e) {
                                    dismissMessageOnActivity(activity, toShow);
                                }
                            }
                        });
                    } else {
                        if (messageApiResponse.success) {
                            Log.e("Message API: Received HTML is blank.");
                        } else {
                            Log.e("Message API: Response parameter 'success'=false");
                        }
                        dismissMessageOnActivity(activity, toShow);
                    }
                }
            }
        });
    }

    /**
     * Called on sExecutor while holding the semaphore; returns false after releasing it when a
     * banner cannot be shown, and true once the UI work is queued, in which case the queued
     * runnable releases it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean showMessageAndUnlock(final InAppMessage toShow, final Activity parent,
                                         final EventProtocol event) {
        ImageStore imageStore = ImageStore.getInstance(parent);

        // Only banners need their panel image before showing; the urgent fetch blocks this
        // executor thread, not the UI.
        if (toShow.getKind() == InAppMessage.Kind.BANNER) {
            Panel panel = toShow.getPanel();
            if (panel == null) {
                mSemaphore.release();
                return false;
            }

            imageStore.fetchPanelImageUrgent(panel);
            // A banner whose images all failed is removed from the unseen list so later triggers
            // do not pick it again.
            if (!toShow.hasAnyPanelWithImageStatusOK()) {
                Log.v("Failed to load image for InApp message: " + toShow.getId());
                mInAppMessageList.removeUnseenMessageById(toShow.getId());
                mSemaphore.release();
                return false;
            }
        }

        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = parent.getFragmentManager();
                if (fm == null) {
                    mSemaphore.release();
                    return;
                }

                final InAppMessage.Kind kind = toShow.getKind();
                // Registers the message on this activity with retry false, so it fails if this or
                // another activity already shows it, or this activity shows a different message.
                boolean shouldProceed = showMessageOnActivity(parent, toShow, false, event);
                if (!shouldProceed) {
                    mSemaphore.release();
                    return;
                }
                switch (kind) {
                    // Banners are added to the content view via a transaction and counted as shown
                    // at commit time, with no metadata.
                    case BANNER: {
                        Log.v("Attempting to show banner message.");
                        BannerFragment f = BannerFragment.newInstance(toShow);
                        FragmentTransaction trans = fm.beginTransaction();
                        trans.setCustomAnimations(0, Utils.RID(parent, "io_repro_android_slide_down", "anim"));
                        trans.add(android.R.id.content, f);
                        try {
                            trans.commit();
                            treatMessageAsShown(toShow, parent, null);
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    }
                    // Overlay, dialog and image-only dialog are DialogFragments shown by tag;
                    // failure to show clears the activity entry.
                    case OVERLAY: {
                        Log.v("Sending intent for overlay message.");
                        OverlayFragment f = OverlayFragment.newInstance(toShow);
                        String tag = OverlayFragment.class.getCanonicalName();
                        try {
                            f.show(fm, tag);
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    }
                    case DIALOG: {
                        Log.v("Sending intent for dialog message.");
                        DialogFragment f = DialogFragment.newInstance(toShow);
                        String tag = DialogFragment.class.getCanonicalName();
                        try {
                            f.show(fm, tag);
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    }
                    case DIALOG_IMAGE_ONLY: {
                        Log.v("Sending intent for image dialog message.");
                        DialogImageOnlyFragment f = DialogImageOnlyFragment.newInstance(toShow);
                        String tag = DialogImageOnlyFragment.class.getCanonicalName();
                        try {
                            f.show(fm, tag);
                        } catch (IllegalStateException e) {
                            dismissMessageOnActivity(parent, toShow);
                        }
                        break;
                    }

                    // The HTML fragment is shown later by showHtmlInAppAction; the semaphore is
                    // released below once that work is queued, not once the fragment appears.
                    case HTML: {
                        // Skip if an HTML message fragment is already on the fragment stack.
                        Log.v("Sending intent for HTML InApp message.");
                        String tag = HtmlMessageFragment.class.getCanonicalName();
                        // An existing HTML fragment found by tag means one is already on screen,
                        // so this call releases and returns without a second.
                        if (fm.findFragmentByTag(tag) != null) {
                            Log.v("Fragment for " + tag + " has been already instantiated.");
                            mSemaphore.release();
                            return;
                        }
                        showHtmlInAppAction(toShow, fm, parent, event.getProperties());
                        break;
                    }
                    // Control group messages have no UI; they are recorded and tracked as shown,
                    // and the placeholder is closed at once.
                    case CONTROL_GROUP: {
                        Log.v("Create dummy view for Control Group InApp.");
                        ControlGroupDummyView view = new ControlGroupDummyView(toShow, parent);
                        treatMessageAsShown(toShow, parent, null);

                        // Immediately dismiss
                        view.close();
                        break;
                    }
                    // Unknown kinds clear the registration before the assertion so the activity is
                    // not left blocked.
                    default: {
                        dismissMessageOnActivity(parent, toShow);
                        Assert.assertFailed("Unrecognized message type " + kind + " can't be shown");
                        break;
                    }
                }

                // Reached by every case that breaks out of the switch, including the failure
                // branches, so the permit is always returned.
                mSemaphore.release();
            }
        });
        return true;
    }

    /**
     * Removes the activity's entry even if it holds a different message; a mismatch is only
     * logged.
     */
    public synchronized void dismissMessageOnActivity(Activity activity, InAppMessage message) {
        InAppMessage messageInTable = mMessagePerActivity.get(activity);
        if (messageInTable != null && !messageInTable.getId().equals(message.getId())) {
            Log.v("Something went wrong: the existing message on this activity is different");
        }
        mMessagePerActivity.remove(activity);
    }

    /**
     * Skips the given activity and compares message ids in all other entries; entries with a null
     * value are ignored.
     */
    public synchronized boolean isMessagePresentOnOtherActivities(Activity activity, InAppMessage message) {
        Set<Activity> activitiesWithMessage = mMessagePerActivity.keySet();
        for (Activity activityKey : activitiesWithMessage) {
            if (activityKey.equals(activity)) {
                continue;
            }

            InAppMessage messageInTable = mMessagePerActivity.get(activityKey);
            if (messageInTable == null) {
                continue;
            }

            if (messageInTable.getId().equals(message.getId())) {
                return true;
            }
        }
        return false;
    }

    public void refreshUnseenMessages(JSONArray newUnseenMessages) {
        mInAppMessageList.refreshUnseenMessages(newUnseenMessages, Utils.getApplication());
    }

    public void removeUnseenMessageById(String id) {
        mInAppMessageList.removeUnseenMessageById(id);
    }

    /**
     * Refreshes the unseen list and then restarts the downloader, so prefetching walks the new
     * list instead of the old snapshot.
     */
    public void resetupMessageList(JSONArray unseen) {
        mInAppMessageList.refreshUnseenMessages(unseen, Utils.getApplication());
        restartBackgroundDownload();
    }

    /**
     * Holds the lock across stop and start so no other caller can start a downloader in between;
     * the nested synchronized blocks re-enter the same lock.
     */
    public void restartBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            stopBackgroundDownload();
            startBackgroundDownload();
        }
    }

    public void showMessageIfAvailable(Activity activity, EventProtocol event) {
        showGivenOrAvailableMessage(activity, event);
    }

    /**
     * Registers the message as displayed on the given {@link Activity}, unless the same message
     * is displaying on another {@link Activity} or another message is displaying on this one.
     *
     * @return whether the message may be shown on the given {@link Activity}.
     */
    public synchronized boolean showMessageOnActivity(Activity activity, InAppMessage message, boolean retry,
                                                      EventProtocol event) {
        // Runs under this same monitor, which the synchronized helper re-enters, so the check and
        // the put below happen together.
        if (isMessagePresentOnOtherActivities(activity, message)) {
            Log.v("Didn't show message because the same in-app message is displaying " +
                    "on another activity");
            return false;
        }
        InAppMessage messageOnSameActivity = mMessagePerActivity.get(activity);
        if (messageOnSameActivity != null) {
            if (!messageOnSameActivity.getId().equals(message.getId())) {
                Log.v("Didn't show message because other in-app message is displaying " +
                        "on this activity, existing in-app id: " + messageOnSameActivity.getId());
                return false;
            }
            if (!retry) {
                Log.v("Didn't show message because the same in-app message is displaying " +
                        "on this activity ");
                return false;
            }
        } else {
            // track
            mMessagePerActivity.put(activity, message);
        }
        return true;
    }

    /**
     * A running downloader is stopped before being replaced, so at most one pass keeps fetching.
     */
    public void startBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {
                mBackgroundDownloader.stop();
            }
            mBackgroundDownloader = new BackgroundDownloader();
            mBackgroundDownloader.start(this);
        }
    }

    /**
     * Pending precache tasks in both stores are cancelled as well as the loop flag, since work
     * already handed to the stores is not stopped by the flag alone.
     */
    public void stopBackgroundDownload() {
        synchronized (resetDownloaderLock) {
            if (mBackgroundDownloader != null) {
                ImageStore.getInstance(Utils.getApplication()).cancelPrecachingTasks();
                MarkupStore.getInstance().cancelPrecachingTasks();
                mBackgroundDownloader.stop();
                mBackgroundDownloader = null;
            }
        }
    }

    /**
     * Records a message as seen: marks it shown, drops it from the unseen list, persists the
     * properties and reports a show event; activity may be null, in which case the application
     * context is used.
     */
    public void treatMessageAsShown(
            InAppMessage shown,
            Activity activity,
            String metadataJson
    ) {
        if (shown == null) {
            Assert.assertFailed("Failed to save In-App message status: " +
                    "something goes wrong while tracking shown message");
            return;
        }
        Context context = activity != null ? activity.getApplicationContext() :
                Utils.getApplication();
        if (context == null) {
            Assert.assertFailed("Failed to save In-App message status: " +
                    "something goes wrong while tracking shown message");
            return;
        }
        // Uses the singleton rather than this; the two are the same object whenever this manager
        // came from getInstance.
        InAppMessageManager inAppMessageManager = InAppMessageManager.getInstance();
        if (inAppMessageManager == null) {
            Assert.assertFailed("Failed to save In-App message status: " +
                    "something goes wrong while tracking shown message");
            return;
        }
        mInAppMessageList.markMessageShown(shown);
        inAppMessageManager.removeUnseenMessageById(shown.getId());
        // The properties are archived with required set to true right after the unseen list
        // changes, so the shown state is persisted.
        inAppMessageManager.archiveProperties(true);

        // Without metadata JSON, the show event is tracked with an empty property map; otherwise
        // the JSON is parsed into a map.
        Map properties = Collections.EMPTY_MAP;
        if (metadataJson != null && !metadataJson.isEmpty()) {
            properties = JSONUtils.toMap(metadataJson);
        }

        Tracker.trackShowInAppMessage(
                shown.getMetadata(),
                properties
        );
    }
}
