package io.repro.android.message;

import io.repro.android.message.model.InAppMessage;

/**
 * Shows an in-app message that is only an image: tapping it performs the first action.
 */
public class DialogImageOnlyFragment extends DialogFragment {

    public static DialogImageOnlyFragment newInstance(InAppMessage inAppMessage) {
        return withMessage(new DialogImageOnlyFragment(), inAppMessage);
    }

    @Override
    String getLayoutName() {
        // Only the layout differs from DialogFragment; the behaviour is inherited.
        return "io_repro_android_message_dialog_image_only";
    }
}
