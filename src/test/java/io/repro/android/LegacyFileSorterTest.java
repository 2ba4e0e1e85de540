/*
 * Builds legacy session and crash report folders in the app's files dir and runs
 * LegacyFileSorter.sortLegacyFiles. It then waits until both legacy top dirs are gone before
 * checking which clips reached the pending upload dir.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LegacyFileSorterTest {

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The 5 newest sessions are kept; their parseable clips move to pending_upload, everything else goes. */
    @Test
    public void legacyClipsOfTheNewestSessionsMoveToPendingUploadAndTheRestIsDeleted() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File sessions = new File(files, "repro_sessions");
        // Six sessions, each with a clip, movie events and a movie; the clip of session6 is
        // malformed JSON.
        for (int i = 1; i <= 6; i++) {
            File session = new File(sessions, "session" + i);
            write(new File(session, "clip" + i + ".json"), i == 6 ? "{broken" : "{\"clip\":" + i + "}");
            write(new File(session, "movieEvents/events.json"), "{}");
            write(new File(session, "movie.mp4"), "x");
        }
        // An empty seventh folder also counts among the sessions. The expected clips 3 to 5 show
        // that it is one of the five kept; the broken clip of session6 and this empty folder yield
        // nothing.
        new File(sessions, "session7").mkdirs();
        write(new File(files, "repro_crash_reports/crash.json"), "{}");

        LegacyFileSorter.sortLegacyFiles();
        // The sorting finishes asynchronously, so the test polls until both legacy dirs are
        // reported gone.
        TestSupport.await("legacy folders removed",
                () -> Utils.getLegacySessionTopDir() == null && Utils.getLegacyCrashReportTopDir() == null);

        String[] pending = Utils.getPendingUploadDir().list();
        Arrays.sort(pending);
        // Moved clips get a legacy_clip_ prefix; the sort makes the check independent of listing
        // order.
        assertEquals(Arrays.asList("legacy_clip_clip3.json", "legacy_clip_clip4.json", "legacy_clip_clip5.json"),
                Arrays.asList(pending));
        assertNull(Utils.getLegacySessionTopDir());
    }
}
