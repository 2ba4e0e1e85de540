package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTML messages filled with Silver Egg recommendations. The app sets the user's Silver Egg cookie
 * and the product being viewed; a message's panel names the recommendation spec and item count.
 */
public class SilverEggIntegration {
    private static final int TIMEOUT_MS = 3000;
    /**
     * Volatile because the app sets these values while fetches on other threads read them.
     */
    private static volatile String sCookie;
    private static volatile String sProdKey;

    public static String getCookie() {
        return sCookie;
    }

    public static void setCookie(String cookie) {
        sCookie = cookie;
    }

    public static String getProdKey() {
        return sProdKey;
    }

    public static void setProdKey(String prodKey) {
        sProdKey = prodKey;
    }

    public static boolean isSilverEggMessage(InAppMessage message) {
        Panel panel = message.getPanel();
        return panel != null && panel.isSilverEggMessage();
    }

    /** A recommendation needs the cookie, the panel's spec id and a positive item count. */
    public static boolean hasRequiredParameters(InAppMessage message, String cookie) {
        // A null panel fails the instanceof test, so this also covers a message without panels.
        if (cookie == null || cookie.isEmpty() || !(message.getPanel() instanceof HtmlMessagePanel)) {
            return false;
        }
        HtmlMessagePanel panel = (HtmlMessagePanel) message.getPanel();
        // The item count is a string passed as the num query parameter unchanged.
        return !panel.getSilverEggSpecId().isEmpty() && panel.getSilverEggItemNum() != null;
    }

    /** @return whether a page's CTA data carries Silver Egg parameters at all. */
    public static boolean isSilverEggParameters(JSONObject data) {
        // The presence of either key is enough here, even with an empty value.
        // hasValidSilverEggParameters requires both.
        return data.has("silverEggProd") || data.has("silverEggCref");
    }

    public static boolean hasValidSilverEggParameters(JSONObject data) {
        // optString gives "" for a missing key, so a missing key and an empty value both fail.
        return !data.optString("silverEggProd").isEmpty() && !data.optString("silverEggCref").isEmpty();
    }

    /** @return the recommendation API's JSON for the panel, or null when it failed. */
    static String fetchRecommendation(HtmlMessagePanel panel, String cookie, String prodKey) {
        // Uri.Builder encodes each query value, so a cookie "a b" is sent as a%20b.
        Uri.Builder uri = Uri.parse(Config.env.getSilverEggRecommendApiUrl()).buildUpon()
                .appendQueryParameter("cookie", cookie)
                .appendQueryParameter("spec", panel.getSilverEggSpecId())
                .appendQueryParameter("num", panel.getSilverEggItemNum());
        // Without a product key the prod parameter is left out entirely.
        if (prodKey != null) {
            uri.appendQueryParameter("prod", prodKey);
        }
        try {
            Response response = get(uri.build().toString());
            // The body is returned as raw text and later inserted into the markup as is.
            if (response.getStatus() == 200 && response.getResponseBody() != null) {
                return new String(response.getResponseBody(), StandardCharsets.UTF_8);
            }
            Log.e("Silver Egg: recommendation failed with status " + response.getStatus());
        } catch (IOException e) {
            Log.e("Silver Egg: recommendation failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Only connect and read timeouts apply. The request is not registered with MarkupStore, so
     * clearAllTasks cannot cancel it.
     */
    static Response get(String url) throws IOException {
        return new Request.Builder(Request.HttpMethod.GET, url)
                .setConnectionTimeout(TIMEOUT_MS)
                .setReadTimeout(TIMEOUT_MS)
                .build()
                .execute();
    }
}
