package io.repro.android.event_chunk_upload;

import java.util.HashMap;
import java.util.Map;

/**
 * The uploaders that are alive, one per session folder, by the folder's name.
 */
public final class EventChunkUploaderList {

    /**
     * Keyed by the folder's name, not the File, so get(String) and getOrCreate(File) share
     * entries; every access locks on the class.
     */
    private static final Map<String, EventChunkUploader> sUploaders = new HashMap<>();

    private EventChunkUploaderList() {
    }

    public static synchronized EventChunkUploader get(String sessionDirName) {
        return sUploaders.get(sessionDirName);
    }

    /**
     * @return the folder's uploader, made and listed if it has none yet.
     */
    public static synchronized EventChunkUploader getOrCreate(java.io.File sessionDir) {
        // Look-up and insert run under one lock, so two threads never make two uploaders for the
        // same folder.
        EventChunkUploader uploader = sUploaders.get(sessionDir.getName());
        if (uploader == null) {
            uploader = new EventChunkUploader(sessionDir);
            sUploaders.put(sessionDir.getName(), uploader);
        }
        return uploader;
    }

    static synchronized void remove(String sessionDirName) {
        sUploaders.remove(sessionDirName);
    }
}
