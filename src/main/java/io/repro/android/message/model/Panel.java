package io.repro.android.message.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What one in-app message shows: title, body, colours, image and buttons, read from a panel of the
 * message JSON, for example {"title": "Sale", "body": "20% off", "body_text_color": "#FFFFFF",
 * "window_background_color": "#3366CC", "image_url": "http://…/a.png",
 * "buttons": [{"label": "Open", "url": "myapp://sale"}], "service_name": "loyn"}.
 */
public class Panel implements Serializable {

    public enum ImageStatus {NONE, OK, FAILED}

    /** A button of the panel; a banner's tap is its first button. */
    public static class Button implements Serializable {
        public final String label;
        public final String url;

        Button(JSONObject json) {
            label = json.optString("label");
            url = json.optString("url");
        }
    }

    private final String mTitle;
    private final String mBody;
    private final int mBodyTextColor;
    private final int mWindowBackgroundColor;
    private final String mImageUrl;
    private final List<Button> mButtons = new ArrayList<>();
    private final boolean mIsSilverEggMessage;
    private final boolean mIsLoynMessage;
    /**
     * Starts as NONE. Volatile so a status set on one thread is seen on others.
     */
    private volatile ImageStatus mImageStatus = ImageStatus.NONE;

    public Panel(JSONObject jsonObject, boolean isSilverEggMessage) {
        mTitle = jsonObject.optString("title");
        mBody = jsonObject.optString("body");
        // A missing or unparsable colour falls back to black text on white. "#3366CC" parses to
        // 0xFF3366CC.
        mBodyTextColor = parseColor(jsonObject.optString("body_text_color"), Color.BLACK);
        mWindowBackgroundColor = parseColor(jsonObject.optString("window_background_color"), Color.WHITE);
        String imageUrl = jsonObject.optString("image_url");
        // An empty string is stored as null, so callers only test for null.
        mImageUrl = imageUrl.isEmpty() ? null : imageUrl;
        JSONArray buttons = jsonObject.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            mButtons.add(new Button(buttons.optJSONObject(i)));
        }
        mIsSilverEggMessage = isSilverEggMessage;
        // An absent service_name gives "", which is not loyn.
        mIsLoynMessage = "loyn".equals(jsonObject.optString("service_name"));
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it does not know.
     */
    private static int parseColor(String color, int defaultColor) {
        try {
            return color.isEmpty() ? defaultColor : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public int getBodyTextColor() {
        return mBodyTextColor;
    }

    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }

    /** @return the image's URL, or null when the panel has none. */
    public String getImageUrl() {
        return mImageUrl;
    }

    public List<Button> getButtons() {
        // Returns the panel's own list, so changes made by a caller alter the panel.
        return mButtons;
    }

    public boolean isSilverEggMessage() {
        return mIsSilverEggMessage;
    }

    public boolean isLoynMessage() {
        return mIsLoynMessage;
    }

    public ImageStatus getImageStatus() {
        return mImageStatus;
    }

    public void setImageStatus(ImageStatus status) {
        mImageStatus = status;
    }
}
