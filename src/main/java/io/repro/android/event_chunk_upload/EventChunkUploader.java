package io.repro.android.event_chunk_upload;

import io.repro.android.Config;
import io.repro.android.DeviceID;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.response.Response;
import io.repro.android.message.trigger.EventFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the finished event files of one session folder in chunks, and deletes each chunk's
 * files once the server has taken it. It keeps uploading until the folder has no finished file
 * left or an upload fails, and then stops until {@link #run()} is called again (the tracker does
 * so after each event it writes). After {@link #finish()} the folder is deleted as soon as it is
 * empty.
 */
public final class EventChunkUploader {

    /**
     * At most 100 files go into one POST. For example, 250 files go up as 100, 100, then 50.
     */
    private static final int MAX_EVENTS_PER_CHUNK = 100;
    private static final int TIMEOUT_MS = 10000;

    private final File mSessionDir;
    private final ExecutorService mExecutor;
    private boolean mIsKeepUploading = false;
    private boolean mIsFinishing = false;

    EventChunkUploader(File sessionDir) {
        mSessionDir = sessionDir;
        // One thread per session folder, named after the folder, so a folder's chunks are never
        // sent in parallel.
        mExecutor = Utils.newSingleThreadExecutor("io.repro.android.EventChunkUploader." + sessionDir.getName());
    }

    public synchronized boolean getIsKeepUploading() {
        return mIsKeepUploading;
    }

    /**
     * Starts uploading on the uploader's own thread, unless it is uploading already.
     */
    public synchronized void run() {
        // A second run() while a loop is running is dropped; that loop lists the folder again and
        // takes the new files.
        if (mIsKeepUploading) {
            return;
        }
        mIsKeepUploading = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadUntilEmpty();
            }
        });
    }

    /**
     * The session of the folder has ended: upload what is left, then delete the folder.
     */
    public synchronized void finish() {
        // The flag is set even if a loop is already running; the loop deletes the folder at its
        // next empty listing.
        mIsFinishing = true;
        run();
    }

    private void uploadUntilEmpty() {
        while (true) {
            File[] files;
            // Listing and stopping happen under the lock that getIsKeepUploading() takes, so an
            // event file written after the last listing always finds the uploader stopped.
            synchronized (this) {
                files = EventFileUtil.getEventFiles(mSessionDir);
                if (files == null || files.length == 0) {
                    mIsKeepUploading = false;
                    if (mIsFinishing) {
                        Utils.deleteFile(mSessionDir);
                        EventChunkUploaderList.remove(mSessionDir.getName());
                        Log.v("EventChunkUploader: finished session " + mSessionDir.getName());
                    }
                    return;
                }
            }
            // Sorting by path makes the chunks go up in file-name order.
            Arrays.sort(files);
            File[] chunk = Arrays.copyOf(files, Math.min(files.length, MAX_EVENTS_PER_CHUNK));
            // On failure the files stay in place and the uploader stops. The next run() resends
            // the same first chunk. A finishing folder is kept until then.
            if (!upload(chunk)) {
                synchronized (this) {
                    mIsKeepUploading = false;
                }
                return;
            }
            // Files are deleted only after the server took them, so a process death in between
            // sends them again.
            for (File file : chunk) {
                Utils.deleteFile(file);
            }
        }
    }

    private boolean upload(File[] files) {
        JSONArray events = new JSONArray();
        for (File file : files) {
            try {
                JSONObject event = Utils.loadJSON(new FileInputStream(file));
                // A file that can't be read or parsed is left out of the POST but still deleted
                // with its chunk. If none can be read, an empty events array is sent.
                if (event != null) {
                    events.put(event);
                }
            } catch (IOException e) {
                Log.e("EventChunkUploader: failed to read " + file.getName(), e);
            }
        }
        try {
            JSONObject body = new JSONObject()
                    .put("token", Config.getToken())
                    .put("session_id", mSessionDir.getName())
                    .put("device_id", DeviceID.get())
                    .put("user_id", orNull(Config.getUserID()))
                    .put("push_registration_id", orNull(Config.getPushRegistrationID()))
                    .put("aaid", orNull(Config.getAAID()))
                    .put("events", events);
            Response response = new Request.Builder(Request.HttpMethod.POST, Config.env.getEventUploadUrl())
                    .setConnectionTimeout(TIMEOUT_MS)
                    .setReadTimeout(TIMEOUT_MS)
                    .setHeader("Content-Type", "application/json")
                    .setBody(body.toString().getBytes(StandardCharsets.UTF_8))
                    .build()
                    .execute();
            // Only 2xx counts as taken. Redirects and errors keep the files for a later run().
            if (response.getStatus() < 200 || 300 <= response.getStatus()) {
                Log.w("EventChunkUploader: the server refused the upload (" + response.getStatus() + ")");
                return false;
            }
            Log.v("EventChunkUploader: uploaded " + events.length() + " events of session " + mSessionDir.getName());
            return true;
        } catch (IOException | JSONException e) {
            Log.w("EventChunkUploader: failed to upload: " + e);
            return false;
        }
    }

    private static Object orNull(String value) {
        // org.json's put() removes the key on null. JSONObject.NULL keeps the key and sends it as
        // JSON null.
        return value == null ? JSONObject.NULL : value;
    }
}
