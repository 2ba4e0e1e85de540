package io.repro.android.message.model;

import io.repro.android.message.model.html.HtmlMessagePanel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.Trigger;
import io.repro.android.message.trigger.TriggerProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the message list, for example {"id": "12", "variant_group_id": "3", "kind": "banner",
 * "trigger": {"type": "event", "event_name": "open"}, "panels": [{…}]}. A panel whose
 * "service_name" is "silver_egg" makes a Silver Egg message.
 */
public class InAppMessage implements Serializable {

    public enum Kind {
        BANNER, OVERLAY, DIALOG, DIALOG_IMAGE_ONLY, HTML, CONTROL_GROUP;

        /**
         * Matching ignores case, so "banner" gives BANNER. An unknown kind throws, which makes the
         * constructor fail.
         */
        static Kind fromString(String string) {
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(string)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Not a valid Kind: " + string);
        }
    }

    private final String mId;
    private final String mVariantGroupId;
    private final Kind mKind;
    private final TriggerProtocol mTrigger;
    private final List<Panel> mPanels = new ArrayList<>();
    /** Events are not serializable; the message only carries it while it is being shown. */
    private transient EventProtocol mEventThatTriggeredThisMessage;

    /**
     * @throws JSONException            when a required key is missing.
     * @throws IllegalArgumentException when the kind, trigger type or operator is unknown.
     */
    public InAppMessage(JSONObject json) throws JSONException {
        mId = json.getString("id");
        mVariantGroupId = json.getString("variant_group_id");
        mKind = Kind.fromString(json.getString("kind"));
        // The trigger is tied to this message's id as its target.
        mTrigger = Trigger.fromJson(json.getJSONObject("trigger"), mId);
        JSONArray panels = json.optJSONArray("panels");
        // Without "panels" the message has no panels, and getPanel returns null.
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject panel = panels.getJSONObject(i);
            // optString gives "" when service_name is absent, which counts as not Silver Egg.
            boolean isSilverEgg = "silver_egg".equals(panel.optString("service_name"));
            // Only HTML messages get an HtmlMessagePanel, so only they can receive a Silver Egg
            // recommendation.
            mPanels.add(mKind == Kind.HTML ? new HtmlMessagePanel(panel, isSilverEgg, mId) : new Panel(panel, isSilverEgg));
        }
    }

    public String getId() {
        return mId;
    }

    public Kind getKind() {
        return mKind;
    }

    /** @return the first panel, or null when the message has none. */
    public Panel getPanel() {
        return mPanels.isEmpty() ? null : mPanels.get(0);
    }

    public TriggerProtocol getTrigger() {
        return mTrigger;
    }

    /** @return what identifies this message in the events tracked about it. */
    public JSONObject getMetadata() {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("id", mId);
            metadata.put("variant_group_id", mVariantGroupId);
        } catch (JSONException e) {
            // both values are strings
        }
        return metadata;
    }

    public EventProtocol getEventThatTriggeredThisMessage() {
        return mEventThatTriggeredThisMessage;
    }

    public void setEventThatTriggeredThisMessage(EventProtocol event) {
        mEventThatTriggeredThisMessage = event;
    }

    /**
     * False when the message has no panels.
     */
    public boolean hasAnyPanelWithImageStatusOK() {
        for (Panel panel : mPanels) {
            if (panel.getImageStatus() == Panel.ImageStatus.OK) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAllPanelsWithImageStatusFailed() {
        for (Panel panel : mPanels) {
            if (panel.getImageStatus() != Panel.ImageStatus.FAILED) {
                return false;
            }
        }
        // A message without panels does not count as all failed.
        return !mPanels.isEmpty();
    }
}
