/*
 * Checks how Tracker keeps events while no session exists, how EventFileUtil writes those events
 * to a folder and reads them back, the once-only first-launch event, the set_user_profile event
 * each profile setter makes, and the URL filter UniversalLinkVolatileStorage loads from manifest
 * meta-data. Each test starts from a reset SDK, so sTmpEvents holds only that test's events.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventFileUtil;
import io.repro.android.user.UserProfileGender;
import io.repro.android.user.UserProfilePrefecture;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Before
    public void noSession() throws Exception {
        TestSupport.resetSdkState();
    }

    /**
     * Serializes with toJson, so tests check the name, type and properties an event would be
     * written with.
     */
    private static List<JSONObject> keptEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (Event event : Tracker.sTmpEvents) {
            events.add(event.toJson());
        }
        return events;
    }

    /** Without a session folder events wait in memory; written, only finished (read-only) files are read back. */
    @Test
    public void customEventsAreKeptInMemoryThenWrittenAsFinishedEventFiles() throws Exception {
        Repro.track("viewed", Map.of("count", 2));
        // Tracking from a JSONObject yields a custom-typed event, like the map form.
        Tracker.track("json", new JSONObject("{\"k\":\"v\"}"));
        List<JSONObject> kept = keptEvents();
        assertEquals(2, kept.size());
        assertEquals("viewed", kept.get(0).getString("name"));
        assertEquals(2, kept.get(0).getJSONObject("properties").getInt("count"));
        assertEquals("EventTypeCustom", kept.get(1).getString("type"));

        // No session folder exists after the reset, so one is made under the cache dir by hand.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "session");
        dir.mkdirs();
        for (Event event : Tracker.sTmpEvents) {
            EventFileUtil.writeEventToFile(event, dir);
        }
        // This third file sits in the folder, three files listed, but is not among the two events
        // read back.
        Utils.saveJsonToFile(new JSONObject("{\"name\":\"unfinished\"}"), new File(dir, "event_1_001.json"), false);
        JSONArray read = EventFileUtil.getEventsFromFiles(dir);
        assertEquals(2, read.length());
        assertEquals(3, dir.list().length);
    }

    @Test
    public void setupTracksTheFirstLaunchOnlyOnce() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Clearing the preferences makes this setup the first launch; the second call adds no
        // event, leaving exactly one.
        app.getSharedPreferences("io.repro.android.Repro", 0).edit().clear().commit();
        Repro.setup(app, "token");
        Repro.setup(app, "token");
        List<JSONObject> kept = keptEvents();
        assertEquals(1, kept.size());
        assertEquals("EventTypeInternalFirstLaunch", kept.get(0).optString("type"));
    }

    @Test
    public void userProfilesBecomeSetUserProfileEventsOfKeyTypeAndValue() throws Exception {
        // Gender and prefecture are stored as ints under prefixed keys, FEMALE as 2 and TOKYO as
        // 13; the null key and the null value each produce no event.
        Repro.setUserGender(UserProfileGender.FEMALE);
        Repro.setUserResidencePrefecture(UserProfilePrefecture.TOKYO);
        Repro.setDoubleUserProfile("score", 1.5);
        // Date 0 is the epoch, written as 1970-01-01T00:00:00.000+0000.
        Repro.setDateUserProfile("joined", new Date(0));
        Repro.setStringUserProfile(null, "ignored");
        Repro.setStringUserProfile("nickname", null);

        List<String> profiles = new ArrayList<>();
        for (JSONObject event : keptEvents()) {
            assertEquals("___repro___set_user_profile", event.getString("name"));
            JSONObject p = event.getJSONObject("properties");
            profiles.add(p.getString("key") + "/" + p.getString("type") + "/" + p.get("value"));
        }
        assertEquals(List.of("___repro___gender/int/2", "___repro___residence_prefecture/int/13",
                "score/decimal/1.5", "joined/date/1970-01-01T00:00:00.000+0000"), profiles);
    }

    @Test
    public void urlFilterPatternsComeFromManifestMetaData() {
        // Two patterns joined by ;;: the first is anchored with ^, so a URL that only contains the
        // path further in does not match, while campaign matches anywhere in the URL.
        TestSupport.putMetaData("io.repro.android.OpenUrlFilterRegExList", "^https://shop\\.example/sale/;;campaign");
        UniversalLinkVolatileStorage storage = UniversalLinkVolatileStorage.getInstance();
        storage.loadUniversalLinkUrlFilterFromManifest();

        assertTrue(storage.isMatchUniversalLinkUrlPattern("https://shop.example/sale/42"));
        assertTrue(storage.isMatchUniversalLinkUrlPattern("myapp://open?campaign=1"));
        assertEquals(false, storage.isMatchUniversalLinkUrlPattern("https://other.example/shop.example/sale/"));
        assertEquals(false, storage.isMatchUniversalLinkUrlPattern(""));
    }
}
