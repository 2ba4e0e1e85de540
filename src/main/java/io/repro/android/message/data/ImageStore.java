/*
 * Caches panel images as files named by the SHA-1 of their URL, under the app cache folder,
 * through one lazily created instance. fetchPanelImageUrgent downloads on the calling thread.
 * fetchPanelImageDelayed queues the same work on a single background thread, and its futures can
 * be cancelled together. Both set the panel's image status. getPanelImage only decodes what is
 * already cached, and shrinkFileCache deletes files no listed message needs.
 */
package io.repro.android.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads the images of message panels into a cache folder, in the background ahead of time or
 * at once when a message is about to show, and records on each panel whether its image is there.
 */
public class ImageStore {
    /**
     * Applies to connecting and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * Created on the first getInstance; the contexts of later calls are ignored.
     */
    private static ImageStore sInstance;

    private final File mCacheDir;
    private final ExecutorService mExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.message.data.ImageStore");
    private final List<Future<?>> mPrecachingTasks = new ArrayList<>();

    private ImageStore(Context context) {
        // The application context is used, so the singleton holds on to no activity.
        mCacheDir = new File(context.getApplicationContext().getCacheDir(), "io.repro.android.message.images");
    }

    public static synchronized ImageStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageStore(context);
        }
        return sInstance;
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            // %040x zero-pads the 160-bit digest to 40 hex digits, and signum 1 keeps a leading 1
            // bit from giving a minus sign.
            return new File(mCacheDir, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is an algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads the panel's image unless it is cached, and sets the panel's image status. A panel
     * without an image counts as OK.
     */
    public void fetchPanelImageUrgent(Panel panel) {
        String url = panel.getImageUrl();
        if (url == null) {
            panel.setImageStatus(Panel.ImageStatus.OK);
            return;
        }
        File file = fileFor(url);
        // An existing file counts as cached and is never downloaded again.
        if (!file.exists()) {
            try {
                Response response = new Request.Builder(Request.HttpMethod.GET, url)
                        .setConnectionTimeout(TIMEOUT_MS)
                        .setReadTimeout(TIMEOUT_MS)
                        .build()
                        .execute();
                byte[] body = response.getResponseBody();
                // Any status other than 200, or an empty body, is handled like a network failure;
                // a 204 gives FAILED.
                if (response.getStatus() != 200 || body == null || body.length == 0) {
                    throw new IOException("status " + response.getStatus());
                }
                save(file, body);
            } catch (IOException e) {
                Log.w("Failed to fetch the image " + url + ": " + e.getMessage());
                // No file is written on failure, so a later call tries the download again.
                panel.setImageStatus(Panel.ImageStatus.FAILED);
                return;
            }
        }
        panel.setImageStatus(Panel.ImageStatus.OK);
    }

    /**
     * Shares the instance lock with shrinkFileCache, so a save never interleaves with a cleanup.
     * Writing to .tmp and renaming means the final name never points at a partial file; a failed
     * rename surfaces as FAILED.
     */
    private synchronized void save(File file, byte[] body) throws IOException {
        // The folder is created on demand, and again if it has been removed.
        mCacheDir.mkdirs();
        File tmp = new File(mCacheDir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }

    /** Queues the download of the panel's image on the background thread. */
    public void fetchPanelImageDelayed(final Panel panel) {
        // The task list has its own lock, separate from the instance lock.
        synchronized (mPrecachingTasks) {
            mPrecachingTasks.add(mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchPanelImageUrgent(panel);
                }
            }));
        }
    }

    public void cancelPrecachingTasks() {
        synchronized (mPrecachingTasks) {
            for (Future<?> task : mPrecachingTasks) {
                // cancel(true) interrupts a running download, and queued ones never start. Futures
                // stay listed until this runs, finished or not.
                task.cancel(true);
            }
            mPrecachingTasks.clear();
        }
    }

    /** @return the image's URL and bitmap, or null when it is not cached. */
    public Pair<String, Bitmap> getPanelImage(Panel panel) {
        String url = panel.getImageUrl();
        if (url == null) {
            return null;
        }
        File file = fileFor(url);
        // A file that does not decode is reported the same as a missing one.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap == null ? null : new Pair<>(url, bitmap);
    }

    /** Deletes the cached images that none of the given messages shows. */
    public synchronized void shrinkFileCache(List<InAppMessage> messages) {
        Set<String> kept = new HashSet<>();
        for (InAppMessage message : messages) {
            Panel panel = message.getPanel();
            if (panel != null && panel.getImageUrl() != null) {
                // Kept files are matched by the same hashed name that fileFor gives.
                kept.add(fileFor(panel.getImageUrl()).getName());
            }
        }
        // listFiles returns null when the folder is missing, which skips the loop. Leftover .tmp
        // names are never in the kept set, so they are deleted too.
        File[] files = mCacheDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!kept.contains(files[i].getName())) {
                files[i].delete();
            }
        }
    }
}
