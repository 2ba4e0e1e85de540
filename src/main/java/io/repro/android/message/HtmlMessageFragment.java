package io.repro.android.message;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.repro.android.InAppWebTracker;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.html.MessageApiURL;

import java.util.Map;

/**
 * Shows the markup of an HTML in-app message in a WebView over the screen. Its links go through
 * {@link InAppWebTracker}, which calls back {@link #performAction} and {@link #closeDialog}.
 */
public class HtmlMessageFragment extends android.app.DialogFragment implements CTAController.CTAView {
    private static final String KEY_PREFIX = "io.repro.android.message.HtmlMessageFragment.";
    private static final String IN_APP_MESSAGE_KEY = KEY_PREFIX + "IN_APP_MESSAGE_KEY";
    private static final String HTML_KEY = KEY_PREFIX + "HTML_KEY";
    private static final String METADATA_KEY = KEY_PREFIX + "METADATA_KEY";
    /**
     * Every key shares the class prefix so that none collides with another key in the arguments
     * bundle.
     */
    private static final String SILVER_EGG_COOKIE_KEY = KEY_PREFIX + "SILVER_EGG_COOKIE_KEY";

    private InAppMessage mInAppMessage;
    private CTAController mCTAController;

    /**
     * @param html             the markup to show.
     * @param metadataJson     the message API's metadata, tracked with the show event.
     * @param silverEggCookie  the Silver Egg cookie the forwarder API is called with.
     * @param silverEggMessage the Silver Egg recommendation the markup was filled with, or null;
     *                         the page already holds it, so it is not kept.
     * @param eventProperties  the properties of the triggering event; not kept either.
     */
    public static HtmlMessageFragment newInstance(InAppMessage inAppMessage, String html, String metadataJson,
                                                  String silverEggCookie, String silverEggMessage,
                                                  Map<String, Object> eventProperties) {
        HtmlMessageFragment fragment = new HtmlMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(IN_APP_MESSAGE_KEY, inAppMessage);
        bundle.putString(HTML_KEY, html);
        bundle.putString(METADATA_KEY, metadataJson);
        // Only these four values go into the arguments; silverEggMessage and eventProperties are
        // dropped.
        bundle.putString(SILVER_EGG_COOKIE_KEY, silverEggCookie);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent window, so the activity shows through wherever the page does not paint.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        mInAppMessage = (InAppMessage) getArguments().getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        mCTAController.claimThisMessageShouldDisplay();
        if (savedInstanceState == null) {
            // Only on the first creation; the message API's metadata is passed along with the
            // show.
            InAppMessageManager.getInstance().treatMessageAsShown(mInAppMessage, getActivity(),
                    getArguments().getString(METADATA_KEY));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        WebView webView = new WebView(getActivity());
        // The markup needs JavaScript, so it is switched on and the lint warning is suppressed.
        webView.getSettings().setJavaScriptEnabled(true);
        // Page navigation goes through the tracker, which gets the cookie from the arguments and
        // calls back performAction and closeDialog.
        webView.setWebViewClient(new InAppWebTracker(this, mInAppMessage, arguments.getString(SILVER_EGG_COOKIE_KEY)));
        // When the panel builds a message API URL, that URL is the base, so relative links in the
        // markup resolve against it; otherwise the base is null.
        String baseUrl = mInAppMessage.getPanel() instanceof MessageApiURL
                ? ((MessageApiURL) mInAppMessage.getPanel()).buildMessageApiURL() : null;
        webView.loadDataWithBaseURL(baseUrl, arguments.getString(HTML_KEY), "text/html", "UTF-8", null);
        return webView;
    }

    /**
     * Public for the tracker; the index counts the panel's buttons from 0.
     */
    public boolean performAction(int index) {
        return mCTAController.performAction(index);
    }

    public boolean closeDialog(boolean byUser) {
        return mCTAController.closeDialog(byUser);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mCTAController.clearDisplayState();
    }

    @Override
    public void hide() {
        dismissAllowingStateLoss();
    }
}
