package io.repro.android.message;

import android.app.Activity;

import io.repro.android.message.model.InAppMessage;

/**
 * Stands for a control-group message, which is recorded as shown but never displayed.
 */
public class ControlGroupDummyView implements CTAController.CTAView {
    private final Activity mActivity;
    private final CTAController mCTAController;

    public ControlGroupDummyView(InAppMessage message, Activity activity) {
        mActivity = activity;
        // The controller is built on this view, so close() frees the activity just as a displayed
        // message would.
        mCTAController = new CTAController(this, message);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void hide() {
        // nothing is on the screen
    }

    /**
     * Counts as not closed by the user.
     */
    public void close() {
        mCTAController.closeDialog(false);
    }
}
