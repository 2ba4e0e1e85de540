package io.repro.android;

import android.os.BaseBundle;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds OpenUrlFilter patterns, the last opened link bundle and the callback in memory only.
 * Nothing here persists across process restarts.
 */
public class UniversalLinkVolatileStorage {
    private static UniversalLinkVolatileStorage sInstance;
    private static final String METADATA_KEY_UNIVERSAL_LINK_URL_FILTER = "io.repro.android.OpenUrlFilterRegExList";

    // Patterns of the OpenUrlFilter.
    private final Set<String> universalLinkUrlPatterns = new HashSet<String>();

    private Bundle lastOpenedUniversalLinkBundle;

    private Repro.OpenUrlCallback openUrlCallback;

    private UniversalLinkVolatileStorage() {
    }

    public static UniversalLinkVolatileStorage getInstance() {
        // The instance is created lazily on first access.
        if (sInstance == null) {
            sInstance = new UniversalLinkVolatileStorage();
        }
        return sInstance;
    }

    public void addOpenUrlFilterPattern(String pattern) {
        // Empty patterns are refused because an empty regex would match every URL with find().
        if (pattern == null || pattern.isEmpty()) {
            Log.d("OpenUrlFilter cannot be null or empty");
            return;
        }

        Log.i("URL pattern '" + pattern + "' is set in OpenUrlFilter.");

        // The collection is a Set, so adding the same pattern twice has no effect.
        universalLinkUrlPatterns.add(pattern);
    }

    public Bundle getLastOpenedUniversalLinkBundle() {
        return lastOpenedUniversalLinkBundle;
    }

    public Repro.OpenUrlCallback getOpenUrlCallback() {
        return openUrlCallback;
    }

    /**
     * Checks if the URL matches any pattern of OpenUrlFilter.
     * If you have not added any pattern to OpenUrlFilter, this method always returns false.
     *
     * @param url URL to match
     * @return true if the URL matches OpenUrlFilter's any pattern, false otherwise.
     */
    public boolean isMatchUniversalLinkUrlPattern(String url) {
        if (url == null || url.isEmpty()) return false;

        // NOTE: If is there a performance problem due to pattern compiled every time,
        //       we may cache the compiled object.
        for (String re : universalLinkUrlPatterns) {
            // Patterns are compiled on each check. An invalid regex throws PatternSyntaxException
            // from compile here, not when it was added.
            Pattern pattern = Pattern.compile(re);
            Matcher matcher = pattern.matcher(url);
            // find() accepts a match anywhere in the URL. A pattern must use ^ and $ to require
            // the whole URL to match.
            if (matcher.find()) {
                Log.d("The executed URL '" + url + "' matched the URL filter pattern '" + re + "'.");
                return true;
            }
        }

        Log.d("The URL executed did not match the URL filter.");

        return false;
    }

    /**
     * Loads URL filter patterns from a metadata in AndroidManifest.xml and adds them.
     */
    public void loadUniversalLinkUrlFilterFromManifest() {
        BaseBundle bundle = Utils.getMetaData();
        if (bundle == null) return;

        String listString = bundle.getString(METADATA_KEY_UNIVERSAL_LINK_URL_FILTER);
        if (listString == null) {
            Log.d("OpenUrlFilter is not set in AndroidManifest. Skip loading.");
            return;
        }

        // Entries are separated by ';'. Empty segments, as in "a;;b", are dropped by
        // addOpenUrlFilterPattern, and trailing empty segments are dropped by split. Patterns
        // containing ';' cannot be expressed here.
        String[] list = listString.split(";");
        for (String pattern : list) {
            addOpenUrlFilterPattern(pattern);
        }
    }

    public void setLastOpenedUniversalLinkBundle(Bundle bundle) {
        lastOpenedUniversalLinkBundle = bundle;
    }

    public void setOpenUrlCallback(Repro.OpenUrlCallback callback) {
        openUrlCallback = callback;
    }
}
