package io.repro.android.message.model.html;

/**
 * A panel whose markup is served by the message API.
 */
public interface MessageApiURL {
    /**
     * @return the URL of the message API that renders this panel's markup.
     */
    String buildMessageApiURL();
}
