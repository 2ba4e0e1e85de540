/*
 * Checks HTML panels without showing them: each test builds an InAppMessage of type html from a
 * panel JSON and either reads the URL buildMessageApiURL returns or sends page calls to
 * InAppWebTracker.callSDKMethod. A RecordingFragment replaces the shown fragment so the tracker's
 * calls become strings to compare. Tests that reach the network start a server from
 * MessageTestSupport and stop it at their end.
 */
package io.repro.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.InAppWebTracker;
import io.repro.android.Repro;
import io.repro.android.message.data.SilverEggIntegration;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** The message API URL of HTML panels and what InAppWebTracker makes of a page's CTA data. */
@RunWith(RobolectricTestRunner.class)
public class HtmlMessageRulesTest {

    /**
     * The message id is m7, which the URL test expects back as encoded_id.
     */
    private static InAppMessage html(String panel) throws Exception {
        return new InAppMessage(MessageTestSupport.message("m7", "html", "open", panel));
    }

    @Test
    public void messageApiUrlCarriesTokenIdAndTheServiceParameters() throws Exception {
        SdkServer server = MessageTestSupport.startServer();
        // An empty panel gives the plain form: base URL plus /v1/html_messages with exactly token
        // and encoded_id.
        Uri plain = Uri.parse(((HtmlMessagePanel) html("{}").getPanel()).buildMessageApiURL());
        assertEquals(server.getBaseUrl() + "/v1/html_messages", plain.buildUpon().clearQuery().build().toString());
        assertEquals(Config.getToken(), plain.getQueryParameter("token"));
        assertEquals("m7", plain.getQueryParameter("encoded_id"));
        assertEquals(2, plain.getQueryParameterNames().size());

        // A silver_egg panel sends service_name silver_egg_v2 and no idfv; an item_num of 0 reads
        // back as null.
        HtmlMessagePanel silverEgg = (HtmlMessagePanel) html("{\"service_name\": \"silver_egg\", \"spec_id\": \"sp\", \"item_num\": 0}").getPanel();
        Uri url = Uri.parse(silverEgg.buildMessageApiURL());
        assertEquals("silver_egg_v2", url.getQueryParameter("service_name"));
        assertNull(url.getQueryParameter("idfv"));
        assertNull(silverEgg.getSilverEggItemNum());

        // Any other service_name passes through as is and adds the device id as idfv.
        url = Uri.parse(((HtmlMessagePanel) html("{\"service_name\": \"loyn\"}").getPanel()).buildMessageApiURL());
        assertEquals("loyn", url.getQueryParameter("service_name"));
        assertEquals(Repro.getDeviceID(), url.getQueryParameter("idfv"));
        server.stop();
    }

    /** Records what the tracker asks of the fragment; closing returns true like the real one. */
    private static class RecordingFragment extends HtmlMessageFragment {
        /**
         * Calls in the order the tracker made them.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean performAction(int index) {
            calls.add("action " + index);
            return true;
        }

        @Override
        public boolean closeDialog(boolean byUser) {
            calls.add("close " + byUser);
            return true;
        }
    }

    /**
     * A fresh fragment per click, so the returned string, joined with commas, holds one click's
     * calls.
     */
    private static String click(String silverEggPanel, String cookie, String data) throws Exception {
        RecordingFragment fragment = new RecordingFragment();
        new InAppWebTracker(fragment, html(silverEggPanel), cookie).callSDKMethod("clickCta", data);
        return String.join(", ", fragment.calls);
    }

    @Test
    public void ctaNumbersOneAndTwoActAndOthersClose() throws Exception {
        // ctaNumber n acts on button n - 1, so 1 gives action 0; the string 2 is read as a number
        // too, while 3 or no ctaNumber closes with byUser false.
        assertEquals("action 0", click("{}", null, "{\"ctaNumber\": 1}"));
        assertEquals("action 1", click("{}", null, "{\"ctaNumber\": \"2\"}"));
        assertEquals("close false", click("{}", null, "{\"ctaNumber\": 3}"));
        assertEquals("close false", click("{}", null, "{}"));

        RecordingFragment fragment = new RecordingFragment();
        InAppWebTracker tracker = new InAppWebTracker(fragment, html("{}"), null);
        // After the page closes the dialog, with byUser true, a later CTA click records nothing.
        tracker.callSDKMethod("closeDialog", null);
        tracker.callSDKMethod("clickCta", "{\"ctaNumber\": 1}");
        assertEquals("[close true]", fragment.calls.toString());
    }

    @Test
    public void silverEggParametersAreForwardedOnlyWhenComplete() throws Exception {
        SdkServer server = MessageTestSupport.startServer();
        String panel = "{\"service_name\": \"silver_egg\", \"spec_id\": \"sp3\", \"item_num\": 3}";
        // A product with an empty cref and no ctaNumber closes with true and is not forwarded; the
        // complete pair with ctaNumber 2 both acts on button 1 and is the single forward.
        assertEquals("close true", click(panel, "ck", "{\"silverEggProd\": \"P1\", \"silverEggCref\": \"\"}"));
        assertEquals("action 1", click(panel, "ck", "{\"ctaNumber\": 2, \"silverEggProd\": \"P2\", \"silverEggCref\": \"c2\"}"));
        // Forwarding happens off the test thread, so the test polls until the server saw it.
        MessageTestSupport.await("forward", () -> server.messages.getSilverEggForwards().size() == 1);
        Map<String, String> first = server.messages.getSilverEggForwards().get(0);
        assertEquals("ck sp3 P2 c2", first.get("cookie") + " " + first.get("spec") + " " + first.get("prod") + " " + first.get("cref"));
        server.stop();
    }

    @Test
    public void silverEggMessageNeedsCookieSpecAndItemCount() throws Exception {
        String spec = "{\"service_name\": \"silver_egg\", \"spec_id\": \"sp\"";
        // A cookie alone is not enough: spec_id and item_num must both be in the panel.
        assertTrue(SilverEggIntegration.hasRequiredParameters(html(spec + ", \"item_num\": 2}"), "ck"));
        assertFalse(SilverEggIntegration.hasRequiredParameters(html(spec + "}"), "ck"));
        assertFalse(SilverEggIntegration.hasRequiredParameters(html("{\"service_name\": \"silver_egg\", \"item_num\": 2}"), "ck"));
    }
}
