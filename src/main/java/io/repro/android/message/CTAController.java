package io.repro.android.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.repro.android.Log;
import io.repro.android.Repro;
import io.repro.android.Tracker;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts for the view that shows an in-app message: keeps the message registered on its activity,
 * performs a button's action and closes the view.
 */
public class CTAController {

    /** A view that shows an in-app message. */
    public interface CTAView {
        Activity getActivity();

        /** Removes the message from the screen. */
        void hide();
    }

    private final CTAView mView;
    private final InAppMessage mInAppMessage;
    /**
     * Starts empty so clearDisplayState can fall back to the view's activity before any claim.
     */
    private WeakReference<Activity> mActivityRef = new WeakReference<>(null);

    public CTAController(CTAView view, InAppMessage inAppMessage) {
        mView = view;
        mInAppMessage = inAppMessage;
    }

    /**
     * Registers the message on the view's activity, again if it is already there.
     *
     * @return false when another message holds the activity or the same one shows elsewhere.
     */
    public boolean claimThisMessageShouldDisplay() {
        Activity activity = mView.getActivity();
        if (activity == null) {
            return false;
        }
        // Held weakly so a finished activity is not kept alive, while clearDisplayState can still
        // free the activity this message claimed.
        mActivityRef = new WeakReference<>(activity);
        return InAppMessageManager.getInstance().showMessageOnActivity(activity, mInAppMessage, true,
                mInAppMessage.getEventThatTriggeredThisMessage());
    }

    /** Frees the activity for the next message. */
    public void clearDisplayState() {
        // Prefers the activity remembered at the claim; the view's current activity is used only
        // when none is remembered or it was collected.
        Activity activity = mActivityRef.get() != null ? mActivityRef.get() : mView.getActivity();
        if (activity != null) {
            InAppMessageManager.getInstance().dismissMessageOnActivity(activity, mInAppMessage);
        }
    }

    /**
     * Tracks the click of the button at the given index, opens its URL and closes the view.
     *
     * @return whether the view was closed.
     */
    public boolean performAction(int index) {
        Panel panel = mInAppMessage.getPanel();
        List<Panel.Button> buttons = panel == null ? null : panel.getButtons();
        // An index out of range, or a message with no panel or no buttons, only logs and closes
        // the view, tracking no click.
        if (buttons == null || index < 0 || index >= buttons.size()) {
            Log.w("In-app message " + mInAppMessage.getId() + " has no action " + index);
            return closeDialog(false);
        }
        Panel.Button button = buttons.get(index);
        Map<String, Object> properties = new HashMap<>();
        properties.put("button_index", index);
        // The URL is tracked even when empty; an empty URL opens nothing, but the view still
        // closes.
        properties.put("url", button.url);
        Tracker.trackClickInAppMessageButton(properties, mInAppMessage.getMetadata());

        if (!button.url.isEmpty()) {
            openUrl(Uri.parse(button.url));
        }
        return closeDialog(true);
    }

    private void openUrl(Uri uri) {
        UniversalLinkVolatileStorage storage = UniversalLinkVolatileStorage.getInstance();
        // A URL matching the universal-link pattern goes only to the registered callback, never to
        // an Intent; with no callback it is dropped.
        if (storage.isMatchUniversalLinkUrlPattern(uri.toString())) {
            Repro.OpenUrlCallback callback = storage.getOpenUrlCallback();
            if (callback != null) {
                callback.onOpened(uri);
            }
            return;
        }
        Activity activity = mView.getActivity();
        if (activity == null) {
            return;
        }
        try {
            // ACTION_VIEW with no app to handle it throws; that is only logged, so the view still
            // closes.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException e) {
            Log.w("No activity opens " + uri);
        }
    }

    /**
     * Hides the view and frees its activity.
     *
     * @param byUser whether the user closed it, rather than a timeout or an invalid action.
     * @return true, the view being closed.
     */
    public boolean closeDialog(boolean byUser) {
        Log.v("Closing in-app message " + mInAppMessage.getId() + (byUser ? " by the user" : ""));
        // Hides first, then frees the activity; the result is always true.
        mView.hide();
        clearDisplayState();
        return true;
    }
}
