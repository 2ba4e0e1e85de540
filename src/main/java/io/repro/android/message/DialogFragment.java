/*
 * Displays one in-app message as a dialog whose layout and window theme come from two overridable
 * methods, so subclasses change only those. The message travels in the fragment arguments.
 * onCreate reads it back and gives it to a CTAController, which registers it on the activity; the
 * message is recorded as shown only on a first creation. onCreateView fills whichever title, body,
 * button, close and image views the layout contains and routes their clicks to the controller.
 * Closing through hide or by the dialog itself clears the activity's display state.
 */
package io.repro.android.message;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.util.List;

/**
 * Shows an in-app message as a dialog with its title, body, image and up to two buttons. The
 * overlay and the image-only dialog are the same with another layout; a layout without buttons
 * performs the first action when its image is tapped.
 */
public class DialogFragment extends android.app.DialogFragment implements CTAController.CTAView {
    /**
     * The message is stored as a Serializable argument, so it is restored when the fragment is
     * recreated from saved state.
     */
    private static final String IN_APP_MESSAGE_KEY =
            "io.repro.android.message.DialogFragment.IN_APP_MESSAGE_KEY";
    /**
     * The two button slots a layout may contain; slot i shows the panel's button i.
     */
    private static final String[] BUTTON_IDS =
            {"io_repro_android_message_button_1", "io_repro_android_message_button_2"};

    private InAppMessage mInAppMessage;
    private CTAController mCTAController;

    public static DialogFragment newInstance(InAppMessage inAppMessage) {
        return withMessage(new DialogFragment(), inAppMessage);
    }

    /**
     * Generic so that each subclass's factory gets its own type back. The arguments have to be set
     * before the fragment is added.
     */
    static <T extends DialogFragment> T withMessage(T fragment, InAppMessage inAppMessage) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(IN_APP_MESSAGE_KEY, inAppMessage);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** @return the name of the layout resource this kind of message is shown with. */
    String getLayoutName() {
        return "io_repro_android_message_dialog";
    }

    /** @return the theme of the dialog window, 0 for the default one. */
    int windowTheme() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created; a theme of 0 lets the style pick its
        // default.
        setStyle(STYLE_NO_TITLE, windowTheme());
        mInAppMessage = (InAppMessage) getArguments().getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        // The result is not checked here: the dialog goes on to build its view either way.
        mCTAController.claimThisMessageShouldDisplay();
        // A non-null saved state means the fragment is being recreated, and the message was
        // already counted as shown at its first creation.
        if (savedInstanceState == null) {
            InAppMessageManager.getInstance().treatMessageAsShown(mInAppMessage, getActivity(), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        View root = inflater.inflate(Utils.RID(context, getLayoutName(), "layout"), container, false);
        Panel panel = mInAppMessage.getPanel();
        // Without a panel, the layout is returned as inflated, with nothing filled in and no click
        // wired.
        if (panel == null) {
            return root;
        }
        root.setBackgroundColor(panel.getWindowBackgroundColor());
        TextView title = (TextView) root.findViewById(Utils.RID(context, "io_repro_android_message_title", "id"));
        if (title != null) {
            title.setText(panel.getTitle());
            // The title uses the body text colour, the same as the body.
            title.setTextColor(panel.getBodyTextColor());
        }
        TextView body = (TextView) root.findViewById(Utils.RID(context, "io_repro_android_message_body", "id"));
        if (body != null) {
            body.setText(panel.getBody());
            body.setTextColor(panel.getBodyTextColor());
        }
        List<Panel.Button> buttons = panel.getButtons();
        boolean hasButtonViews = false;
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            TextView button = (TextView) root.findViewById(Utils.RID(context, BUTTON_IDS[i], "id"));
            if (button == null) {
                continue;
            }
            // This counts slots present in the layout, not panel buttons, so hidden slots still
            // keep the image from being clickable.
            hasButtonViews = true;
            // A panel with one button in a two-slot layout labels slot 0 and hides slot 1 with
            // GONE.
            if (i < buttons.size()) {
                button.setText(buttons.get(i).label);
                button.setOnClickListener(actionListener(i));
            } else {
                button.setVisibility(View.GONE);
            }
        }
        View close = root.findViewById(Utils.RID(context, "io_repro_android_message_close", "id"));
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCTAController.closeDialog(true);
                }
            });
        }
        ImageView image = (ImageView) root.findViewById(Utils.RID(context, "io_repro_android_message_image", "id"));
        if (image != null) {
            // Only a layout with no button views makes the image perform action 0. If the panel
            // has no buttons, performAction logs a warning and closes the dialog.
            if (!hasButtonViews) {
                image.setOnClickListener(actionListener(0));
            }
            loadImage(image, panel);
        }
        return root;
    }

    /**
     * Each listener keeps its own index, so each view performs its own button.
     */
    private View.OnClickListener actionListener(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCTAController.performAction(index);
            }
        };
    }

    /** Shows the cached image at once, or fetches it off the UI thread. */
    private static void loadImage(final ImageView view, final Panel panel) {
        final ImageStore store = ImageStore.getInstance(view.getContext());
        Pair<String, Bitmap> image = store.getPanelImage(panel);
        // A cached image is decoded and shown at once, on the calling thread.
        if (image != null) {
            view.setImageBitmap(image.second);
            return;
        }
        if (panel.getImageUrl() == null) {
            return;
        }
        // Each call starts its own thread; the fetch blocks there for up to the store's connect
        // and read timeouts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                store.fetchPanelImageUrgent(panel);
                // Posting returns to the UI thread, which re-reads the cache. A failed fetch
                // leaves nothing cached, so the image stays empty.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Bitmap> image = store.getPanelImage(panel);
                        if (image != null) {
                            view.setImageBitmap(image.second);
                        }
                    }
                });
            }
        }, "io.repro.android.message.DialogFragment.loadImage").start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass dismisses, whether the dialog closed through hide or on its
        // own.
        mCTAController.clearDisplayState();
    }

    @Override
    public void hide() {
        // Unlike dismiss(), this still works after the activity has saved its state.
        dismissAllowingStateLoss();
    }
}
