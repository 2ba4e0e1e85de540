/*
 * Builds a GET URL for the forwarder API from the configured base URL, adding cookie, spec, prod
 * and cref query parameters. The request runs on one shared background thread, so calls go one at
 * a time in submission order and the caller does not wait. The answer's status is only logged, and
 * an IOException is logged and dropped.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Tells Silver Egg, through its forwarder API, which recommended product a user tapped.
 */
public class ForwarderApi {
    private static final ExecutorService sExecutor =
            Utils.newSingleThreadExecutor("io.repro.android.message.data.ForwarderApi");

    public static void enqueueForwarderApiTask(InAppMessage message, String silverEggProd,
                                               String silverEggCref, String silverEggCookie) {
        // Only an HTML panel supplies a spec id; any other panel sends an empty spec.
        String spec = message.getPanel() instanceof HtmlMessagePanel
                ? ((HtmlMessagePanel) message.getPanel()).getSilverEggSpecId() : "";
        // appendQueryParameter encodes each value, so the cookie and product strings can hold
        // reserved characters.
        final String url = Uri.parse(Config.env.getSilverEggForwarderApiUrl()).buildUpon()
                .appendQueryParameter("cookie", silverEggCookie)
                .appendQueryParameter("spec", spec)
                .appendQueryParameter("prod", silverEggProd)
                .appendQueryParameter("cref", silverEggCref)
                .build().toString();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("Silver Egg forwarder answered " + SilverEggIntegration.get(url).getStatus());
                } catch (IOException e) {
                    Log.e("Silver Egg forwarder failed: " + e.getMessage());
                }
            }
        });
    }
}
