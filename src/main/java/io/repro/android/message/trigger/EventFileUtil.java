/*
 * Persists tracked events as individual JSON files in a directory and reads them back. Each file
 * is named from the event's timestamp plus a three-digit sequence number that counts up per
 * timestamp, and reads collect every matching file's JSON into one array. The public methods are
 * synchronized on the class, so the count-then-write in writeEventToFile cannot interleave with
 * another call to these methods.
 */
package io.repro.android.message.trigger;

import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventFileUtil {
    private static final String FILE_NAME_PREFIX = "event_";
    private static final String FILE_NAME_FORMAT = FILE_NAME_PREFIX + "%s_%s.json";

    /**
     * Returns null for a missing directory. Otherwise it lists entries whose name starts with
     * event_ and which Utils.isWritable reports as not writable; the result may be an empty array,
     * or null if listing fails.
     */
    public synchronized static File[] getEventFiles(File file) {
        if (file == null || !file.exists()) {
		    Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !Utils.isWritable(file) && file.getName().startsWith(EventFileUtil.FILE_NAME_PREFIX);
            }
        });
    }

    public synchronized static JSONArray getEventsFromFiles(File file) {
        if (file == null || !file.exists()) {
		    Log.e("EventFileUtil: The specified directory is null or non-existent.");
            return null;
        }

        File[] files = getEventFiles(file);
        if (files == null) {
            return null;
        }

        JSONArray events = new JSONArray();
        // A file that cannot be opened is logged and skipped, so the array can hold fewer entries
        // than there are files.
        for (File pendingEventFile : files) {
            try {
                events.put(Utils.loadJSON(new FileInputStream(pendingEventFile)));
            } catch (FileNotFoundException e) {
                Log.e("EventFileUtil: Failed to load an event file.", e);
            }
        }
        return events;
    }

    /**
     * Counts files named event_ followed by the formatted timestamp and an underscore. A failed
     * listing counts as zero.
     */
    private static int getSameTimestampEventFilesCount(final EventProtocol event, File path) {
        String[] files = path.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_NAME_PREFIX +
                        Utils.convertISO8601ToyyyyMMddHHmmssSSS(event.getTimeStamp()) + "_");
            }
        });
        return (files != null) ? files.length : 0;
    }

    public synchronized static void writeEventToFile(EventProtocol e, File folderToBeStoredAt) {
        if (e == null) {
            Log.e("EventFileUtil: The event must not be null.");
            return;
        }

        if (folderToBeStoredAt == null || !folderToBeStoredAt.exists()) {
            Log.e("EventFileUtil: The destination directory for the event file does not exist or null.");
            return;
        }

        // With files _001 and _002 already present for this timestamp the count is 2, so the new
        // file gets index 003. The 999 cap keeps the index within three digits.
        int nextFileNumberForTheSameTimestamp = getSameTimestampEventFilesCount(e, folderToBeStoredAt) + 1;
        if (nextFileNumberForTheSameTimestamp > 999) {
            Log.e("EventFileUtil: Reached maximum number of files.");
            return;
        }

        String index = String.format(Locale.US, "%03d", nextFileNumberForTheSameTimestamp);
        String fileName = String.format(Locale.US, FILE_NAME_FORMAT, Utils.convertISO8601ToyyyyMMddHHmmssSSS(e.getTimeStamp()), index);
        JSONObject eventJson = e.toJson();
        File file = new File(folderToBeStoredAt, fileName);
        try {
            Utils.saveJsonToFile(eventJson, file, true);
        } catch (IOException ex) {
            Log.e("EventFileUtil: Failed to write an event file.", ex);
        }
    }
}
