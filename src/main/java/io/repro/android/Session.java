package io.repro.android;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;

import java.io.File;

import org.json.JSONArray;

/**
 * The app's session: it runs from a move to the foreground to the move to the background. Its
 * events are written to a folder of its own, named by the session ID, which the event uploader
 * empties. {@link Mediator} runs activate and stop on its one thread.
 */
public final class Session {

    public enum State {
        INACTIVE, ACTIVATING, ACTIVE, STOPPING
    }

    /** How often the message list is fetched again while the session lasts. */
    private static final int MESSAGE_LIST_REFETCH_INTERVAL_MS = 5 * 60 * 1000;

    private static volatile State sState = State.INACTIVE;
    private static volatile File sCurrentSessionDir;

    private Session() {
    }

    public static State getState() {
        return sState;
    }

    public static boolean isNeedActivate() {
        return sState == State.INACTIVE;
    }

    /**
     * @return the folder of the current session's events, or null when no session is active.
     */
    public static File getCurrentSessionDir() {
        return sCurrentSessionDir;
    }

    static File getSessionsTopDir() {
        return new File(Utils.getSDKDir(), "sessions");
    }

    /**
     * Makes the folder of the session ID that {@link Tracker#trackMoveToForeground()} has just
     * set, writes the events kept in memory to it, starts uploading (also the folders that
     * earlier sessions left), fetching the message list and sending the saved push opens.
     */
    static void activate() {
        // Only an INACTIVE session activates. During ACTIVATING, ACTIVE or STOPPING, a repeated
        // call does nothing.
        if (!isNeedActivate()) {
            return;
        }
        sState = State.ACTIVATING;

        File dir = new File(getSessionsTopDir(), Config.getSessionID());
        // mkdirs() is also false when the folder already exists, so each activation needs a
        // session ID whose folder is new.
        if (!dir.mkdirs()) {
            Log.e("Session: failed to make the session folder " + dir);
            // Back to INACTIVE so that a later call can try again.
            sState = State.INACTIVE;
            Mediator.sessionStateChanged();
            return;
        }
        final EventProtocol foregroundEvent;
        // Under the tracker's lock, so that no event is written to the folder before the ones
        // kept in memory.
        synchronized (Tracker.class) {
            foregroundEvent = lastForegroundEvent();
            sCurrentSessionDir = dir;
            Tracker.writeTemporaryEventsToFile();
        }

        // This covers every session folder, so folders that earlier sessions left are finished:
        // uploaded, then deleted once empty.
        File[] sessionDirs = getSessionsTopDir().listFiles();
        for (File sessionDir : sessionDirs == null ? new File[0] : sessionDirs) {
            EventChunkUploader uploader = EventChunkUploaderList.getOrCreate(sessionDir);
            if (sessionDir.equals(dir)) {
                uploader.run();
            } else {
                uploader.finish();
            }
        }
        // Set before the fetches start, because resetupMessageList drops any list that arrives
        // outside ACTIVE.
        sState = State.ACTIVE;

        final String sessionId = Config.getSessionID();
        MessageListFetcher fetcher = MessageListFetcher.getInstance();
        fetcher.initialize(Config.env.getMessageListApiUrl(), MESSAGE_LIST_REFETCH_INTERVAL_MS,
                DeviceID.get(), Repro.isFirstLaunch());
        fetcher.fetchOnce(sessionId, new MessageListFetcher.Callback() {
            @Override
            public void onCompleted(JSONArray messageList, String startedSessionId) {
                if (!resetupMessageList(messageList, startedSessionId)) {
                    return;
                }
                // The move to the foreground was tracked before any message was known, so it is
                // offered to the messages now, unless the app turned that off.
                if (foregroundEvent != null && !Repro.isInAppMessagesOnForegroundTransitionDisabled()) {
                    Mediator.showInAppMessage(foregroundEvent);
                }
            }
        });
        fetcher.start(sessionId, new MessageListFetcher.Callback() {
            @Override
            public void onCompleted(JSONArray messageList, String startedSessionId) {
                resetupMessageList(messageList, startedSessionId);
            }
        });

        PushNotification.trackPushNotificationsThatHaveNotYetBeenTrackedButHaveBeenSaved();
        Mediator.sessionStateChanged();
    }

    private static boolean resetupMessageList(JSONArray messageList, String startedSessionId) {
        // A list is dropped if it arrives after stop or belongs to an earlier session ID.
        if (messageList == null || sState != State.ACTIVE || !startedSessionId.equals(Config.getSessionID())) {
            return false;
        }
        InAppMessageManager.getInstance().resetupMessageList(messageList);
        return true;
    }

    private static EventProtocol lastForegroundEvent() {
        EventProtocol found = null;
        // If several foreground moves are kept, the last one is the one offered to messages.
        for (Event event : Tracker.sTmpEvents) {
            if (event.getEventType() == EventProtocol.EventType.EventTypeInternalMoveToForeground) {
                found = event;
            }
        }
        return found;
    }

    /**
     * Tracks the move to the background, stops the message fetches and downloads, hands the
     * session's folder to its uploader to empty and delete, and ends the session.
     */
    static void stop() {
        if (sState != State.ACTIVE) {
            return;
        }
        sState = State.STOPPING;

        // Tracked while sCurrentSessionDir is still set, so the move to the background is written
        // into this session's folder.
        Tracker.trackMoveToBackground();
        MessageListFetcher.getInstance().shutdown();
        InAppMessageManager.getInstance().stopBackgroundDownload();

        File dir = sCurrentSessionDir;
        // Cleared under the tracker's lock, so an event being written either lands in the folder
        // or sees no session.
        synchronized (Tracker.class) {
            sCurrentSessionDir = null;
        }
        // finish() uploads what is left and then deletes the folder once it is empty.
        EventChunkUploaderList.getOrCreate(dir).finish();

        sState = State.INACTIVE;
        Mediator.sessionStateChanged();
    }
}
