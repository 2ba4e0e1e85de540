/*
 * Keeps the in-app message state behind the instance lock: every method is synchronized.
 * refreshUnseenMessages rebuilds the unseen list from a JSON array, after reading the archive
 * once. markMessageShown only records an id; the message stays in the unseen list until
 * removeUnseenMessageById is called. archiveProperties writes the id set as a JSON array, subject
 * to the enable flag.
 */
package io.repro.android.message;

import android.content.Context;

import io.repro.android.Log;
import io.repro.android.message.model.InAppMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The unseen messages of the last fetched list and the ids of the messages shown since. A shown id
 * keeps its message hidden even when a later list still holds it, and the ids are archived to a
 * file so that they survive a restart; the first refresh reads that file back.
 */
class InAppMessageList {
    private static final String ARCHIVE_FILE_NAME = "io.repro.android.message.shown_ids.json";

    private final List<InAppMessage> mUnseenMessages = new ArrayList<>();
    /**
     * Insertion order is kept, so the archive lists ids in the order they were marked.
     */
    private final Set<String> mShownIds = new LinkedHashSet<>();
    private boolean mIsArchivePropertiesEnabled = true;
    /**
     * Set by unarchiveProperties even when the file is missing or unreadable, so a refresh reads
     * the archive at most once.
     */
    private boolean mIsUnarchived = false;

    synchronized void refreshUnseenMessages(JSONArray messages, Context context) {
        // Reading the archive first lets archived ids filter the list being rebuilt.
        if (!mIsUnarchived) {
            unarchiveProperties(context);
        }
        // A null array keeps the previous unseen list.
        if (messages == null) {
            return;
        }
        mUnseenMessages.clear();
        for (int i = 0; i < messages.length(); i++) {
            // Each entry is parsed separately, so one invalid entry is skipped without losing the
            // others.
            try {
                InAppMessage message = new InAppMessage(messages.getJSONObject(i));
                if (!mShownIds.contains(message.getId())) {
                    mUnseenMessages.add(message);
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("Skipped an invalid in-app message: " + e.getMessage());
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    synchronized List<InAppMessage> getAvailableMessages() {
        return getClonedUnseenMessages();
    }

    synchronized List<InAppMessage> getClonedUnseenMessages() {
        return new ArrayList<>(mUnseenMessages);
    }

    synchronized void removeUnseenMessageById(String id) {
        // Walks backwards, so removing index i does not shift entries not yet visited; every
        // message with the id is removed, duplicates included.
        for (int i = mUnseenMessages.size() - 1; i >= 0; i--) {
            if (mUnseenMessages.get(i).getId().equals(id)) {
                mUnseenMessages.remove(i);
            }
        }
    }

    synchronized void markMessageShown(InAppMessage message) {
        mShownIds.add(message.getId());
    }

    synchronized void clear() {
        mUnseenMessages.clear();
        mShownIds.clear();
    }

    synchronized void setArchivePropertiesEnabled(boolean flag) {
        mIsArchivePropertiesEnabled = flag;
    }

    /**
     * Writes the shown ids when archiving is enabled, or whatever the flag when required.
     */
    synchronized void archiveProperties(boolean required, Context context) {
        // required=true writes even when archiving is disabled.
        if (!required && !mIsArchivePropertiesEnabled) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(archiveFile(context))) {
            // The whole file is replaced each time; ids a and b are written as ["a","b"].
            out.write(new JSONArray(mShownIds).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Failed to archive the shown in-app messages.", e);
        }
    }

    synchronized void unarchiveProperties(Context context) {
        mIsUnarchived = true;
        File file = archiveFile(context);
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray ids = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < ids.length(); i++) {
                mShownIds.add(ids.getString(i));
                // Also drops the archived ids from an unseen list already filled. A read or parse
                // error stops the loop, keeping the ids merged so far.
                removeUnseenMessageById(ids.getString(i));
            }
        } catch (IOException | JSONException e) {
            Log.e("Failed to unarchive the shown in-app messages.", e);
        }
    }

    private static File archiveFile(Context context) {
        // The archive lives in the app's private files folder.
        return new File(context.getFilesDir(), ARCHIVE_FILE_NAME);
    }
}
