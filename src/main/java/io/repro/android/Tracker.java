/*
 * Records analytics events and routes each one to disk or to a temporary buffer. Each public track
 * method builds a property map and usually checks it with EventValidator. It then calls the
 * six-argument trackInternal, which builds an Event with a timestamp and a per-name occurrence
 * count and logs it. If a session directory exists, the event is written there and the chunk
 * uploader is restarted when stopped; otherwise it is held in sTmpEvents. Every tracked event is
 * also handed to Mediator.showInAppMessage. writeTemporaryEventsToFile flushes the buffer once a
 * session ID exists, and trackMoveToBackground discards it; both paths, like trackInternal, hold
 * the class lock.
 */
package io.repro.android;

import android.content.Context;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventFileUtil;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks events in Repro SDK.
 */
public final class Tracker {

    /**
     * Temporary event list used before creating current session files.
     */
    static List<Event> sTmpEvents = new ArrayList<>();

    /**
     * Builds the default push_enabled property.
     *
     * @return default push_enabled property
     */
    private static Map<String, Object> buildPushEnabledProperty() {
        // The application context is looked up on each call, so the flag reflects the notification
        // setting at the moment the map is built.
        Context context = Utils.getApplication();
        // An anonymous HashMap subclass with an instance initializer builds a fresh one-entry map
        // per call; the lambda-style capture works because context is effectively final.
        return new HashMap<String, Object>() {{
            put("push_enabled", PushNotification.areNotificationsEnabled(context));
        }};
    }

    /**
     * Clears temporary events.
     */
    public synchronized static void clearTmpEvents() {
        // Runs under the Tracker class lock, the same lock trackInternal holds while appending, so
        // a clear cannot interleave with an add made through those methods.
        sTmpEvents.clear();
    }

    /**
     * Converts simple map representing properties collection to {@link JSONObject}.
     *
     * @param properties Simple map representing properties collection.
     * @return JSONObject holding the entries of the map; null values become {@link JSONObject#NULL}.
     */
    private static JSONObject propertiesMapToJSON(Map<String, Object> properties) {
        // Used only for debug output; the returned object is never null, even for an empty map,
        // which gives "{}".
        JSONObject json = new JSONObject();
        // The map must be non-null because its entry set is dereferenced directly.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object val = entry.getValue();
            // A JSONException from put, such as for a non-finite double, drops only that entry and
            // the loop goes on with the rest.
            try {
                // JSONObject.put with a plain null would remove the key, so null values are
                // swapped for JSONObject.NULL to keep the key visible as null in the log.
                json.put(entry.getKey(), val == null ? JSONObject.NULL : val);
            } catch (JSONException e) {
            }
        }
        return json;
    }


    /**
     * Returns the extras of the standard event properties without the keys that are duplicated
     * with the standard keys.
     *
     * @param properties Standard event properties.
     * @return Pulled out extras map.
     */
    private static Map<String, Object> pullOutExtrasFromProperties(StandardEventProperties properties) {
        // Keys the properties class treats as standard; an extras entry under one of these names
        // is discarded so it cannot shadow the typed field.
        List<String> standardKeys = Arrays.asList(properties.getStandardKeys());

        // The extras map is only read here; survivors are copied into a new map, so the properties
        // object itself is not modified.
        Map<String, Object> extras = properties.getExtras();
        // The result is always a new, non-null map, so callers can pass it on without a null
        // check.
        Map<String, Object> pullOutExtras = new HashMap<>();

        // No extras means an empty map rather than null.
        if (extras == null) return pullOutExtras;

        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            // Example: if getStandardKeys contains "value" and extras are {"value": 3, "color":
            // "red"}, "value" is logged and skipped and the result is {"color": "red"}.
            if (standardKeys.contains(entry.getKey())) {
                Log.i("Ignore \"" + entry.getKey() + "\" key in extras property: " +
                        "Use \"" + entry.getKey() + "\" property of \"" + properties.getClass().getSimpleName() + "\".");
            } else {
                pullOutExtras.put(entry.getKey(), entry.getValue());
            }
        }

        // Iteration order follows the HashMap, not the caller's insertion order.
        return pullOutExtras;
    }

    /**
     * Tries to run event chunk uploader if it has stopped.
     * <p>
     * This method is called every time an event file is created.
     * If the current session directory is not created or the uploader is already running, this method does nothing.
     */
    private static void runEventChunkUploaderIfStopped() {
        // Called from trackInternal right after an event file is written, while the class lock is
        // still held.
        File currentSessionDir = Session.getCurrentSessionDir();
        // Without a session directory that exists on disk there is nothing to upload yet, so the
        // uploader is left untouched.
        if (currentSessionDir == null || !currentSessionDir.exists()) {
            return;
        }

        // Kick uploader
        EventChunkUploader eventChunkUploader = EventChunkUploaderList.get(currentSessionDir.getName());
        // Uploaders are keyed by the session directory's name; when none is registered for this
        // session the call does nothing.
        if (eventChunkUploader != null) {
            // An uploader that reports it is still uploading is left alone so a second run is not
            // started on it.
            if (!eventChunkUploader.getIsKeepUploading()) {
                Log.v("EventChunkUploader: Restart event chunk upload. uploader session dir name: " + currentSessionDir.getName());
                // run is invoked directly on the calling thread, inside trackInternal's
                // synchronized section.
                eventChunkUploader.run();
            }
        }
    }

    /**
     * Tracks a custom event.
     *
     * @param eventName the name of the event.
     */
    public static void track(String eventName) {
        // Whitespace is stripped first so the name that passes validation is exactly the name that
        // gets recorded.
        String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        EventValidator validator = new EventValidator(sanitizedEventName, null, null);
        // On failure the event is not recorded at all; only the validator's message is logged.
        if (validator.validateCustomEvent()) {
            // The raw empty map gives the event no properties; the debug log then prints
            // "properties={}".
            trackInternal(EventProtocol.EventType.EventTypeCustom, sanitizedEventName, Collections.EMPTY_MAP);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * A null argument becomes a fresh properties object with nothing set, so every isXSet check
     * below is false; a non-null one is cloned before being read.
     */
    public static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        AddPaymentInfoProperties event = properties == null ? new AddPaymentInfoProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        // Only fields the caller set go into the map, so unset fields are absent rather than
        // stored as null.
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isContentIdSet()) {
            standardProperties.put("content_id", event.getContentId());
        }
        // Extras are collected after the typed fields, with any colliding standard key removed by
        // pullOutExtrasFromProperties.
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        // The "___repro___" prefix is what makes trackInternal's debug log label this a standard
        // event and strip the prefix from the shown name.
        String eventName = "___repro___add_payment_info";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * content_id comes from its own parameter rather than the properties object; a null or unset
     * StringProperty leaves it out of the map.
     */
    public static void trackAddToCart(StringProperty contentId, AddToCartProperties properties) {
        AddToCartProperties event = properties == null ? new AddToCartProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___add_to_cart";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        // content_id is named as required for this event, unlike the events that take no separate
        // content ID.
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Same flow as the other standard events, with value, currency, name, category and ID all
     * optional.
     */
    public static void trackAddToWishlist(AddToWishlistProperties properties) {
        AddToWishlistProperties event = properties == null ? new AddToWishlistProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isContentIdSet()) {
            standardProperties.put("content_id", event.getContentId());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___add_to_wishlist";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * No validation is applied; properties and metadata go straight to trackInternal, and
     * properties must be non-null for its JSON logging.
     */
    public static void trackClickInAppMessageButton(Map<String, Object> properties, JSONObject metadata) {
        trackInternal(
                EventProtocol.EventType.EventTypeInternalClickInAppMessageButton,
                "___repro___click_in_app_message_button",
                properties,
                metadata,
                null,
                null
        );
    }

    /**
     * Registration carries a status field in place of a content category or ID.
     */
    public static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        CompleteRegistrationProperties event = properties == null ? new CompleteRegistrationProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isStatusSet()) {
            standardProperties.put("status", event.getStatus());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___complete_registration";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Internal event with no properties and no validation, recorded through the same
     * write-or-buffer path as any other event.
     */
    public static void trackFirstLaunch() {
        trackInternal(
                EventProtocol.EventType.EventTypeInternalFirstLaunch,
                "___repro___first_launch",
                Collections.EMPTY_MAP);
    }

    /**
     * The caller's map is validated as a standard event with no extras and then passed unchanged
     * to the three-argument overload.
     */
    public static void trackGetRemoteConfig(Map<String, Object> properties) {
        EventValidator validator = new EventValidator("___repro___get_remote_config", properties, null);
        if (validator.validateStandardEvent()) {
            trackInternal(
                    EventProtocol.EventType.EventTypeInternalRemoteConfigActivated,
                    "___repro___get_remote_config",
                    properties
            );
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Checkout is the only event here besides purchase that records num_items.
     */
    public static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        InitiateCheckoutProperties event = properties == null ? new InitiateCheckoutProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isContentIdSet()) {
            standardProperties.put("content_id", event.getContentId());
        }
        if (event.isNumItemsSet()) {
            standardProperties.put("num_items", event.getNumItems());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___initiate_checkout";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Fills in null metadata, extras and push date; the nested call re-acquires the class lock,
     * which Java monitors allow on the same thread.
     */
    private static synchronized void trackInternal(EventProtocol.EventType eventType, String eventName, Map<String, Object> properties) {
        trackInternal(eventType, eventName, properties, null, null, null);
    }

    /**
     * The flag chooses between two mutually exclusive paths: notify in-app messaging only, or
     * record the event normally.
     */
    public static void trackInternalEventSetUserProfile(Map<String, Object> standardProperties, boolean isTrackedForInAppMessage) {
        // Show an in-app message that omits "set_user_profile" tracking if necessary.
        if (isTrackedForInAppMessage) {
            // This event gets no timestamp or occurrence count and is neither logged nor written;
            // it only lets in-app messaging react to the profile change.
            Mediator.showInAppMessage(
                    new Event.EventBuilder()
                            .setType(EventProtocol.EventType.EventTypeInternalSetUserProfile)
                            .setName("___repro___set_user_profile")
                            .setProperties(standardProperties)
                            .build()
            );
            // Returning here stops the same profile change from also being recorded below.
            return;
        }

        // Otherwise, track the event.
        trackInternal(
                EventProtocol.EventType.EventTypeInternalSetUserProfile,
                "___repro___set_user_profile",
                standardProperties
        );
    }

    /**
     * Lead events take only value, currency, name and category.
     */
    public static void trackLead(LeadProperties properties) {
        LeadProperties event = properties == null ? new LeadProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___lead";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    public static void trackMoveToBackground() {
        // The event is recorded first; clearing afterwards then drops any events still buffered
        // because no session directory existed.
        trackInternal(
                EventProtocol.EventType.EventTypeInternalMoveToBackground,
                "___repro___move_to_background",
                Collections.EMPTY_MAP);

        // clear temporary events
        Tracker.clearTmpEvents();
    }

    /**
     * push_enabled is read fresh from the system each time the app comes to the foreground.
     */
    public static void trackMoveToForeground() {
        trackInternal(
                EventProtocol.EventType.EventTypeInternalMoveToForeground,
                "___repro___move_to_foreground",
                buildPushEnabledProperty()
        );
        // The new session ID is set only after the foreground event has been built and stored.
        Config.session.setSessionId(java.util.UUID.randomUUID().toString());
    }

    /**
     * A null received date makes trackInternal stamp the event with the current time.
     */
    public static void trackOpenPushNotification(String pushNotificationId) {
        trackOpenPushNotification(pushNotificationId, null);
    }

    /**
     * content_id, value and currency are passed separately and are all named required below; null
     * or unset wrappers leave those keys out.
     */
    public static void trackPurchase(StringProperty contentId, DoubleProperty value, StringProperty currency, PurchaseProperties properties) {
        PurchaseProperties event = properties == null ? new PurchaseProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (value != null && value.isSet()) {
            standardProperties.put("value", value.getValue());
        }
        if (currency != null && currency.isSet()) {
            standardProperties.put("currency", currency.getValue());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isNumItemsSet()) {
            standardProperties.put("num_items", event.getNumItems());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___purchase";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        // All three separately passed properties are named required, so a purchase missing any of
        // them is a candidate for rejection.
        validator.setRequiredPropertyName("content_id", "value", "currency");
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * search_string is the only field specific to this event.
     */
    public static void trackSearch(SearchProperties properties) {
        SearchProperties event = properties == null ? new SearchProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isContentIdSet()) {
            standardProperties.put("content_id", event.getContentId());
        }
        if (event.isSearchStringSet()) {
            standardProperties.put("search_string", event.getSearchString());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___search";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Share has no value or currency; service_name is the only field specific to this event.
     */
    public static void trackShare(ShareProperties properties) {
        ShareProperties event = properties == null ? new ShareProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentIdSet()) {
            standardProperties.put("content_id", event.getContentId());
        }
        if (event.isServiceNameSet()) {
            standardProperties.put("service_name", event.getServiceName());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___share";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Same unvalidated path as the click event, but the parameters come in the order metadata,
     * properties.
     */
    public static void trackShowInAppMessage(JSONObject metadata, Map<String, Object> properties) {
        trackInternal(
                EventProtocol.EventType.EventTypeInternalShowInAppMessage,
                "___repro___show_in_app_message",
                properties,
                metadata,
                null,
                null
        );
    }

    /**
     * Like add-to-cart, content_id comes from its own parameter and is named required.
     */
    public static void trackViewContent(StringProperty contentId, ViewContentProperties properties) {
        ViewContentProperties event = properties == null ? new ViewContentProperties() : properties.clone();
        Map<String, Object> standardProperties = new HashMap<>();
        if (contentId != null && contentId.isSet()) {
            standardProperties.put("content_id", contentId.getValue());
        }
        if (event.isValueSet()) {
            standardProperties.put("value", event.getValue());
        }
        if (event.isCurrencySet()) {
            standardProperties.put("currency", event.getCurrency());
        }
        if (event.isContentNameSet()) {
            standardProperties.put("content_name", event.getContentName());
        }
        if (event.isContentCategorySet()) {
            standardProperties.put("content_category", event.getContentCategory());
        }
        Map<String, Object> extras = pullOutExtrasFromProperties(event);

        String eventName = "___repro___view_content";
        EventValidator validator = new EventValidator(eventName, standardProperties, extras);
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeStandard, eventName, standardProperties, null, extras, null);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Writes saved temporary events to files of the current session directory.
     */
    public synchronized static void writeTemporaryEventsToFile() {
        // The guard checks the session ID, while the writes below go to
        // Session.getCurrentSessionDir().
        if (Config.getSessionID() == null) {
            Log.e("Cannot create files of temporary events without the current session directory.");
            // On this early return the buffer is kept, so the events can still be written by a
            // later call.
            return;
        }

        // Events are written in the order they were buffered, which is the order they were
        // tracked.
        for (Event event : sTmpEvents) {
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());
        }

        // reset TMP events.
        clearTmpEvents();
    }

    /**
     * The push ID is stored under the "repro" key; a non-null received date replaces the current
     * time as the event timestamp.
     */
    public static void trackOpenPushNotification(String pushNotificationId, Date pushReceivedDate) {
        // A fresh one-entry map is built per call; pushNotificationId is captured and may be null,
        // which the JSON log shows as null.
        Map<String, Object> properties = new HashMap<String, Object>() {{
            put("repro", pushNotificationId);
        }};
        trackInternal(
                EventProtocol.EventType.EventTypeInternalOpenPushNotification,
                "___repro___open_push_notification",
                properties,
                null,
                null,
                pushReceivedDate
        );
    }

    /**
     * Tracks an event.
     */
    private synchronized static void trackInternal(
            EventProtocol.EventType eventType, String eventName, Map<String, Object> properties,
            JSONObject metadata,
            Map<String, Object> extras,
            Date pushReceivedDate) {
        // OccurrenceTriggerCounter.increment runs for each event built here, keyed by event name,
        // before the event is written or buffered. Events whose validation fails never reach this
        // point and are not counted.
        Event event = new Event.EventBuilder()
                .setName(eventName)
                .setType(eventType)
                .setProperties(properties)
                .setExtras(extras)
                .setMetadata(metadata)
                .setTimestamp(pushReceivedDate == null ? new Date() : pushReceivedDate)
                .setTrackedCount(OccurrenceTriggerCounter.increment(eventName))
                .build();

        // Print the event as JSON
        Log.event(event.toJson());

        // Pretty print event properties
        JSONObject propertiesJSON = propertiesMapToJSON(properties);
        // Null extras give no JSON, so the log leaves out the extras part; the properties part is
        // always printed because the helper never returns null.
        JSONObject extrasJSON = extras == null ? null : propertiesMapToJSON(extras);
        // Example log line: "___repro___purchase" prints "Track standard event name=purchase
        // properties={...}", with the JSON indented four spaces. A JSONException from toString
        // drops only this debug line.
        try {
            Log.d("Track "
                    + (eventName.startsWith("___repro___") ? "standard" : "custom")
                    + " event name=" + eventName.replaceFirst("^___repro___", "")
                    + (propertiesJSON != null ? " properties=" + propertiesJSON.toString(4) : "")
                    + (extrasJSON != null ? " extras=" + extrasJSON.toString(4) : "")
            );
        } catch (JSONException e) {
        }

        // Called again inside the branch rather than stored, so both calls must return the same
        // directory for the write to match the check.
        if (Session.getCurrentSessionDir() != null) {
            // Write the event to where the current event files are.
            EventFileUtil.writeEventToFile(event, Session.getCurrentSessionDir());

            // When the uploader stops in a event upload, this kicks uploader.
            // Otherwise, nothing happens.
            runEventChunkUploaderIfStopped();
        } else {
            // If the event cannot be recorded yet due to a lack of the session directory,
            // save the event temporarily.
            sTmpEvents.add(event);
        }

        // Pass the event to the in-app message handling.
        Mediator.showInAppMessage(event);
    }

    /**
     * The validator sees the caller's map as given, while a null map is swapped for an empty one
     * before trackInternal, whose JSON logging needs a non-null map.
     */
    public static void track(String eventName, Map<String, Object> properties) {
        String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        EventValidator validator = new EventValidator(sanitizedEventName, properties, null);
        if (validator.validateCustomEvent()) {
            trackInternal(
                    EventProtocol.EventType.EventTypeCustom,
                    sanitizedEventName,
                    properties == null ? Collections.EMPTY_MAP : properties
            );
        } else {
            Log.e(validator.getErrorMessage());
        }
    }

    /**
     * Only top-level keys are copied; nested JSONObject or JSONArray values are stored as those
     * objects, not turned into maps.
     */
    public static void track(String eventName, JSONObject json) {
        // Convert json object to map, keeping only the top level
        Map<String, Object> properties = new HashMap<>();
        // A null JSONObject yields an empty property map, which is still validated and tracked.
        if (json != null) {
            Iterator<String> keys = json.keys();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // get returns JSONObject.NULL for explicit JSON nulls, so such keys remain
                    // present in the map.
                    properties.put(key, json.get(key));
                }
            } catch (JSONException e) {
                // On an exception the loop stops, and the keys copied so far are still validated
                // and tracked.
                Assert.assertFailed("Invalid property", e);
            }
        }

        // Sanitizing happens after the property conversion; the name is stripped of whitespace
        // before validation.
        String sanitizedEventName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        EventValidator validator = new EventValidator(sanitizedEventName, properties, null);
        if (validator.validateCustomEvent()) {
            trackInternal(EventProtocol.EventType.EventTypeCustom, sanitizedEventName, properties);
        } else {
            Log.e(validator.getErrorMessage());
        }
    }
}
