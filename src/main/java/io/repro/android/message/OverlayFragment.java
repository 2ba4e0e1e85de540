package io.repro.android.message;

import io.repro.android.message.model.InAppMessage;

/**
 * Shows an in-app message over the whole screen, on a translucent window.
 */
public class OverlayFragment extends DialogFragment {

    public static OverlayFragment newInstance(InAppMessage inAppMessage) {
        return withMessage(new OverlayFragment(), inAppMessage);
    }

    @Override
    String getLayoutName() {
        return "io_repro_android_message_overlay";
    }

    @Override
    int windowTheme() {
        // Translucent, so the activity shows behind the overlay layout.
        return android.R.style.Theme_Translucent_NoTitleBar;
    }
}
