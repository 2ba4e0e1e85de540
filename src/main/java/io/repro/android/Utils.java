package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the SDK: the application, executors, files and folders, JSON, dates and
 * resources.
 */
public final class Utils {

    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String COMPACT_FORMAT = "yyyyMMddHHmmssSSS";

    private static volatile Application sApplication;

    private Utils() {
    }

    public static Application getApplication() {
        return sApplication;
    }

    static void setApplication(Application application) {
        sApplication = application;
    }

    /**
     * @return an executor with one daemon thread of the given name.
     */
    public static ExecutorService newSingleThreadExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                // Daemon threads don't keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Reads the stream to its end and closes it; a null stream reads as empty.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream gives an empty array, which loadJSON then fails to parse and reports as
        // null.
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end and closes it.
     *
     * @return the JSON object, or null if the stream can't be read or holds no JSON object.
     */
    public static JSONObject loadJSON(InputStream in) {
        try {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w("Failed to load JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the JSON to the file. A read-only file is finished: readers such as
     * {@code EventFileUtil} take only read-only files, so a file is made read-only once it is
     * fully written.
     */
    public static void saveJsonToFile(JSONObject json, File file, boolean readOnly) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The file is made read-only only after the stream is closed, so readers never take a
        // half-written file.
        if (readOnly && !file.setReadOnly()) {
            throw new IOException("Failed to make the file read-only: " + file);
        }
    }

    /**
     * Tells whether the file may still be written. File.canWrite() asks access(2), which grants
     * root every file, so the owner's write permission is read where the platform has it.
     */
    public static boolean isWritable(File file) {
        try {
            return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (IOException | UnsupportedOperationException | LinkageError e) {
            return file.canWrite();
        }
    }

    /**
     * @return every plain file under the folder, at any depth; empty if it has none.
     */
    public static List<File> listFileRecursively(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(listFileRecursively(file));
            } else {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return true if nothing is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return true;
        }
        // listFiles() is null for a plain file, so only folders recurse. Failures of children are
        // not reported here, but then the folder's own delete fails.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    /**
     * @return the folder the SDK keeps its files in, made if missing.
     */
    static File getSDKDir() {
        // Needs setup to have run. A failed mkdirs() is not reported here; a later write to the
        // folder fails instead.
        File dir = new File(sApplication.getFilesDir(), "io.repro.android");
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the folder of files waiting to be uploaded, made if missing.
     */
    public static File getPendingUploadDir() {
        File dir = new File(getSDKDir(), "pending_upload");
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the sessions folder that earlier SDK versions left, or null if there is none.
     */
    public static File getLegacySessionTopDir() {
        return existingDirOrNull(new File(sApplication.getFilesDir(), "repro_sessions"));
    }

    /**
     * @return the crash report folder that earlier SDK versions left, or null if there is none.
     */
    public static File getLegacyCrashReportTopDir() {
        return existingDirOrNull(new File(sApplication.getFilesDir(), "repro_crash_reports"));
    }

    private static File existingDirOrNull(File dir) {
        return dir.isDirectory() ? dir : null;
    }

    /**
     * Resolves a resource of the application's package by name, e.g. ("io_repro_android_slide_down", "anim").
     *
     * @return the resource ID, or 0 if there is no such resource.
     */
    public static int RID(Context context, String name, String type) {
        // getIdentifier returns 0 for a missing resource, so callers must check for 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * @return the value as a Double if it is a Number or a String holding a number, else null.
     */
    public static Double convertToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Double.valueOf also accepts "NaN" and "Infinity", which isValidDoubleValue
                // rejects afterwards.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean isValidDoubleValue(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    /**
     * @return the date as ISO 8601 in UTC, e.g. "2024-01-02T03:04:05.006+0000".
     */
    public static String formatDateInISO8601(Date date) {
        return newFormat(ISO8601_FORMAT).format(date);
    }

    /**
     * @return the ISO 8601 time as "yyyyMMddHHmmssSSS" in UTC, or null if it can't be parsed.
     */
    public static String convertISO8601ToyyyyMMddHHmmssSSS(String iso8601) {
        try {
            // The offset is honoured and the result is written in UTC, so 12:00:00.000+0900
            // becomes 030000000 in its time part.
            return formatDateInyyyyMMddHHmmssSSS(newFormat(ISO8601_FORMAT).parse(iso8601));
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String formatDateInyyyyMMddHHmmssSSS(Date date) {
        return newFormat(COMPACT_FORMAT).format(date);
    }

    /**
     * @return the date, or null if the string is not in "yyyyMMddHHmmssSSS" form.
     */
    public static Date parseStringAsyyyyMMddHHmmssSSSFormatDate(String string) {
        try {
            return newFormat(COMPACT_FORMAT).parse(string);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    private static SimpleDateFormat newFormat(String pattern) {
        // A new format is made on each call, because SimpleDateFormat is not thread-safe.
        // Locale.US keeps ASCII digits.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects, for example, a month of 13 instead of rolling it into the next
        // year.
        format.setLenient(false);
        return format;
    }

    /**
     * @return the meta-data of the application's manifest, or null if it has none.
     */
    public static Bundle getMetaData() {
        // Before setup there is no application and so no meta-data.
        if (sApplication == null) {
            return null;
        }
        try {
            return sApplication.getPackageManager()
                    .getApplicationInfo(sApplication.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
