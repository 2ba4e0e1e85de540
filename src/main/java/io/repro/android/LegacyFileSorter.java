package io.repro.android;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Clean and move legacy files
 *
 * Legacy movie clips are moved into the pending_upload directory,
 * and legacy crash reports are deleted.
 */
class LegacyFileSorter {
    private final static ExecutorService sExecutor = Utils.newSingleThreadExecutor(LegacyFileSorter.class.getName());

    private LegacyFileSorter() {
    }

    /**
     * Any exception while reading counts as unparseable, and the caller then deletes the file.
     */
    private static boolean canParseJSON(File file) {
        try {
            JSONObject obj = Utils.loadJSON(new FileInputStream(file));

            return obj != null;
        } catch (Exception e) {
            Assert.assertFailed("LegacyFileSorter: failed to load json: " + file.getName());
            return false;
        }
    }

    /**
     * When the name has no dot, the whole name is returned. A file named "json" therefore passes
     * the extension check.
     */
    private static String getExtension(File file) {
        String fName = file.getName();
        int dotIndex = fName.lastIndexOf(".");

        if (dotIndex == -1) {
            return fName;
        } else {
            return fName.substring(dotIndex + 1, fName.length());
        }
    }

    /**
     * get a legacy movie clip from the legacy clip session dir.
     *
     * @param sessionDir a session directory
     * @return the clip as a JSON file, null if not found.
     */
    private static File getLegacyClipInSessionDir(File sessionDir) {
        // Empty session directories are removed immediately. Non-JSON files and movieEvents JSON
        // files are deleted, so only the clip candidate remains.
        List<File> files = Utils.listFileRecursively(sessionDir);

        if (files.size() == 0) {
            Utils.deleteFile(sessionDir);

            return null;
        }

        File jsonFile = null;

        for (File file : files) {
            if (!getExtension(file).equals("json")) {
                Utils.deleteFile(file);

                continue;
            }

            if (isClipJSON(file)) {
                // If several clip JSON files exist, the last one in listing order is kept and the
                // earlier ones are left on disk. The whole directory is removed afterwards anyway.
                jsonFile = file;
            } else {
                Utils.deleteFile(file);
            }
        }

        if (jsonFile == null) {
            return null;
        }

        if (canParseJSON(jsonFile)) {
            return jsonFile;
        } else {
            Utils.deleteFile(jsonFile);
            return null;
        }
    }

    private static boolean isClipJSON(File json) {
        // A JSON file counts as a clip only when it sits outside a movieEvents directory.
        return !json.getAbsolutePath().matches(".*/movieEvents/([^/]+?)\\.json$");
    }

    private static boolean isCrashReportExists() {
        return Utils.getLegacyCrashReportTopDir() != null;
    }

    private static boolean isSessionFileExists() {
        // session file exists or log file exists
        return Utils.getLegacySessionTopDir() != null;
    }

    private static void moveLegacyClipsAndRemoveLogs() {
        if (!isSessionFileExists()) {
            Log.v("LegacyFileSorter: there are no legacy clips and log files.");
            return;
        }

        // Pruning first limits migration to the five newest sessions.
        removeExcessiveSessions();

        List<File> legacyClips = searchSessions();

        for (File file: legacyClips) {
            // The "legacy_clip_" prefix keeps moved clips apart from other names in
            // pending_upload. A failed rename leaves the clip in place, and the top-level delete
            // below then removes it.
            boolean renamed = file.renameTo(new File(Utils.getPendingUploadDir(), "legacy_clip_" + file.getName()));

            if (renamed) {
                Log.v("LegacyFileSorter: Succeeded to rename legacy clip file to pending_upload dir: " + file.getName());
                // file is consumed while renaming,
                // so we don't have to delete the file explicitly.
            } else {
                Log.v("LegacyFileSorter: Failed to rename legacy clip file to pending_upload dir: " + file.getName());
            }
        }

        Log.v("LegacyFileSorter: will delete legacy session dirs and files.");
        // This deletes the whole legacy tree, including anything not moved.
        Utils.deleteFile(Utils.getLegacySessionTopDir());
    }

    /**
     * Removes excessive session directories from the legacy session top directory.
     * <p>
     * Session directories are sorted by name in ascending order, and directories at the beginning will be removed.
     */
    private static void removeExcessiveSessions() {
        File sessionDir = Utils.getLegacySessionTopDir();

        if (sessionDir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");

            return;
        }

        File[] files = sessionDir.listFiles();

        if (files == null || files.length <= 5) {
            return;
        }

        // Sorting by path name means the earliest names are deleted. With 8 entries, indices 0
        // through 2 are removed and 5 remain.
        Arrays.sort(files);

        for (int i = 0; i < files.length - 5; i++) {
            Log.v("LegacyFileSorter: delete excessive session: " + files[i]);

            Utils.deleteFile(files[i]);
        }
    }

    private static void removeLegacyCrashReportsAndLogs() {
        if (!isCrashReportExists()) {
            Log.v("LegacyFileSorter: there are no legacy crash reports.");
            return;
        }

        Log.v("LegacyFileSorter: will delete crash reports.");
        Utils.deleteFile(Utils.getLegacyCrashReportTopDir());
    }

    private static List<File> searchSessions() {
        List<File> legacyClips = new ArrayList<>();

        File sessionDir = Utils.getLegacySessionTopDir();

        if (sessionDir == null) {
            Log.v("LegacyFileSorter: session directory doesn't exist");

            return legacyClips;
        }

        File[] files = sessionDir.listFiles();

        if (files == null || files.length == 0) {
            return legacyClips;
        }

        // sort by filename ascending
        Arrays.sort(files);

        for (File f : files) {
            // Plain files at the top level are skipped. Only directories count as sessions.
            if (f.isFile()) {
                continue;
            }

            File clip = getLegacyClipInSessionDir(f);

            if (clip != null) {
                // move this clip to pendingDirectory
                legacyClips.add(clip);
            }
        }

        return legacyClips;
    }

    /**
     * obtain legacy movie clip json files, and merge them into the pending_upload directory.
     */
    public static void sortLegacyFiles() {
        // make async
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                moveLegacyClipsAndRemoveLogs();
                removeLegacyCrashReportsAndLogs();
            }
        });

    }
}
