package io.repro.android.message.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message API's answer for an HTML message, for example {"success": true, "results":
 * {"message": {"rendered_html": "<html>…</html>", "metadata": {"campaign": "spring"}}}}.
 */
public class MessageApiResponse {

    public static class Results {
        public final Message message;

        Results(Message message) {
            this.message = message;
        }
    }

    public static class Message {
        public final String renderedHtml;
        /** The metadata object as JSON text, empty when there is none. */
        public final String metadata;

        Message(String renderedHtml, String metadata) {
            this.renderedHtml = renderedHtml;
            this.metadata = metadata;
        }

        /**
         * An empty or whitespace-only body counts as blank. renderedHtml is never null, because
         * optString gives "" for a missing key.
         */
        public boolean isBlank() {
            return renderedHtml.trim().isEmpty();
        }
    }

    public final boolean success;
    public final Results results;

    private MessageApiResponse(boolean success, Results results) {
        this.success = success;
        this.results = results;
    }

    /**
     * @throws JSONException when the text is no JSON object or lacks results.message.
     */
    public static MessageApiResponse fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // getJSONObject throws when either object is missing, so results and message are never
        // null.
        JSONObject message = root.getJSONObject("results").getJSONObject("message");
        JSONObject metadata = message.optJSONObject("metadata");
        // success is false when the key is missing or not a boolean.
        return new MessageApiResponse(root.optBoolean("success"), new Results(new Message(
                message.optString("rendered_html"), metadata == null ? "" : metadata.toString())));
    }
}
