/*
 * Holds an HTML in-app message panel's ID together with the spec_id and item_num values read from
 * its JSON, and builds the URL used to fetch the message content. The query parameters added to
 * that URL depend on which message kind the Panel superclass reports.
 */
package io.repro.android.message.model.html;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.Repro;
import io.repro.android.message.model.Panel;

import org.json.JSONObject;

public class HtmlMessagePanel extends Panel implements MessageApiURL {
    private static final String URI_PARAMETER_TOKEN_KEY = "token";
    private static final String URI_PARAMETER_ENCODED_ID_KEY = "encoded_id";
    private static final String URI_PARAMETER_SERVICE_NAME_KEY = "service_name";
    private static final String URI_PARAMETER_IDFV_KEY = "idfv";
    private final String mId;
    private final String mSilverEggSpecId;
    private final String mSilverEggItemNum;

    public HtmlMessagePanel(JSONObject jsonObject, boolean isSilverEggMessage, String id) {
        super(jsonObject, isSilverEggMessage);
        this.mId = id;
        this.mSilverEggSpecId = jsonObject.optString("spec_id");
        // optInt yields -1 when item_num is missing or not numeric. Only a positive count is kept,
        // so 5 becomes "5", while 0 or -3 leaves the field null.
        int itemNumInt = jsonObject.optInt("item_num", -1);
        if (itemNumInt > 0) {
            this.mSilverEggItemNum = String.valueOf(itemNumInt);

        } else {
            this.mSilverEggItemNum = null;
        }
    }

    @Override
    public String buildMessageApiURL() {
        Uri.Builder uriBuilder = Uri.parse(Config.env.getHtmlMessageApiUrl())
                .buildUpon()
                .appendQueryParameter(URI_PARAMETER_TOKEN_KEY, Config.getToken())
                .appendQueryParameter(URI_PARAMETER_ENCODED_ID_KEY, this.mId);
        // The two service branches exclude each other and the first wins: a message reporting both
        // flags gets only the silver_egg_v2 service name and no idfv parameter.
        if (isSilverEggMessage()) {
            uriBuilder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, "silver_egg_v2");
        } else if (isLoynMessage()) {
            uriBuilder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, "loyn");
            uriBuilder.appendQueryParameter(URI_PARAMETER_IDFV_KEY, Repro.getDeviceID());
        }
        return uriBuilder.build().toString();
    }

    public String getSilverEggItemNum() {
        return mSilverEggItemNum;
    }

    public String getSilverEggSpecId() {
        return mSilverEggSpecId;
    }

}
