/*
 * Shows an in-app message as a banner at the top of the host activity, inside a PopupWindow rather
 * than the fragment's own view. onCreate reads the message from the arguments and builds the
 * CTAController. onResume calls show(), which inflates and fills the layout, then posts a task to
 * the decor view that places the popup below the status bar and schedules DisplayMini. DisplayMini
 * runs the slide and icon zoom animations and wires up gestures, and once the zoom ends it
 * schedules Remover to close the message ten seconds after creation. hide() can slide the view
 * out, dismisses the window, cancels pending runnables and can remove the fragment, while the
 * boolean flags keep these steps from repeating.
 */
package io.repro.android.message;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.util.ViewUtils;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BannerFragment extends Fragment implements CTAController.CTAView {
    /**
     * Key for the arguments Bundle, under which newInstance stores the serialized message and
     * onCreate reads it back.
     */
    private static final String IN_APP_MESSAGE_KEY =
            "io.repro.android.message.BannerFragment.IN_APP_MESSAGE_KEY";
    /**
     * Milliseconds added to mCreateTime on the uptime clock to get Remover's deadline; a fragment
     * created at uptime 5000 is closed at 15000, or at once if the zoom ends later than that.
     */
    private static final int BANNER_REMOVE_TIME = 10000;


    // fields

    private boolean mShown;
    /**
     * Set after a removal attempt, so cleanUpView does nothing on later calls and onResume retries
     * the removal instead of showing again.
     */
    private boolean mCleanedUp;
    /**
     * True after the first DisplayMini run, so any later show skips the 500 ms delay and uses
     * zero-length animations.
     */
    private boolean mOnceShowAnimationStarted;
    /**
     * Set when the slide-down starts, so an orientation change does not rebuild a banner that is
     * being hidden.
     */
    private boolean mOnceHideAnimationStarted;
    /**
     * Uptime taken once in onCreate, so re-shows after rotation or pause do not push the
     * auto-close deadline back.
     */
    private long mCreateTime;

    private InAppMessage mInAppMessage;
    private CTAController mCTAController;
    /**
     * Weak reference to the wrapper view from the latest show(); the runnables check it for null
     * or cleared before touching views.
     */
    private WeakReference<LinearLayout> mInAppViewRef;
    /**
     * Popup that is showing, or null after removeWindowAndCallbacks; the task posted by show()
     * checks it to stop if the banner was removed first.
     */
    private PopupWindow mPopupWindow;
    /**
     * Created in onCreate; DisplayMini and Remover are posted through it so removeCallbacks can
     * cancel them.
     */
    private Handler mHandler;

    /**
     * Pending auto-close task, kept so removeWindowAndCallbacks can cancel it.
     */
    private Remover mRemover;
    private DisplayMini mDisplayMini;

    /**
     * Last orientation seen, compared with the current configuration to spot a rotation.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    public BannerFragment() {
        mInAppMessage = null;
        mCTAController = null;
    }

    /**
     * Removes this fragment in an immediate transaction; with no activity it returns without
     * setting mCleanedUp, so a later call can try again.
     */
    private void cleanUpView() {
        if (mCleanedUp) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        FragmentManager f = activity.getFragmentManager();
        if (f != null) {
            FragmentTransaction transaction = f.beginTransaction();
            try {
                // This should be called in main thread, so immediate commit() can be used.
                transaction.remove(this).commit();
            } catch(IllegalStateException e) {
                // Thrown when the state has already been saved, so just logging.
                Log.v("Fragment transaction failed.", e);
            }
        }
        // Set even when commit threw, so onResume makes the removal attempt again.
        mCleanedUp = true;
    }

    /**
     * @param withSlideOutAnim if true, this enables the Animation for hiding.
     * @param callCleanUpView if true, this cleans up membership fields through {@link #cleanUpView()}
     */
    private void hide(boolean withSlideOutAnim, final boolean callCleanUpView) {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (mInAppViewRef == null) {
            return;
        }

        final LinearLayout inAppView = mInAppViewRef.get();
        if (inAppView == null){
            return;
        }

        context = context.getApplicationContext();
        if (withSlideOutAnim) {
            int id = Utils.RID(context, "io_repro_android_slide_down", "anim");
            Animator slideDown = AnimatorInflater.loadAnimator(context, id);
            slideDown.setTarget(inAppView);
            // End and cancel run the same teardown, so a cancelled slide still dismisses the
            // window and cancels the runnables.
            slideDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    removeWindowAndCallbacks();
                    if (callCleanUpView) {
                        cleanUpView();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    removeWindowAndCallbacks();
                    if (callCleanUpView) {
                        cleanUpView();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            slideDown.start();
            // Marks the hide as under way for reLayoutOnOrientationChanges.
            mOnceHideAnimationStarted = true;
        } else {
            // Without animation the teardown happens at once.
            removeWindowAndCallbacks();
            if (callCleanUpView) {
                cleanUpView();
            }
        }
    }

    /**
     * Retaining the instance keeps its fields and flags across activity recreation, and onCreate
     * is not run again for it.
     */
    public static BannerFragment newInstance(InAppMessage inAppMessage) {
        BannerFragment fragment = new BannerFragment();
        fragment.setRetainInstance(true);

        Bundle bundle = new Bundle();
        bundle.putSerializable(IN_APP_MESSAGE_KEY, inAppMessage);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * On rotation the popup is rebuilt for the new screen size by an instant hide, without
     * cleanup, followed by show(); the stored orientation is updated first, so a repeated call
     * does nothing.
     */
    private void reLayoutOnOrientationChanges() {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        if (mCurrentOrientation != configuration.orientation) {
            mCurrentOrientation = configuration.orientation;
            if (!mOnceHideAnimationStarted) {
                hide(false, false);
                show();
            }
        }
    }

    /**
     * Safe to call repeatedly: each member is nulled after use, so later calls skip it.
     */
    private void removeWindowAndCallbacks() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }

        if (mRemover != null) {
            mHandler.removeCallbacks(mRemover);
            mRemover = null;
        }

        if (mDisplayMini != null) {
            mHandler.removeCallbacks(mDisplayMini);
            mDisplayMini = null;
        }
    }

    /**
     * Returns false when the message, activity, decor view or panel is missing; true only means
     * positioning was scheduled, since the posted task can still give up.
     */
    private boolean show() {
        if (mInAppMessage == null) {
            return false;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        final View rootView = activity.getWindow().getDecorView();
        if (rootView == null) {
            return false;
        }

        Context context = activity.getApplicationContext();
        Resources resources = context.getResources();

        Point size = new Point();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);

        LayoutInflater inflater = activity.getLayoutInflater();
        int id = Utils.RID(context, "io_repro_android_activity_message_mini_popup_root", "layout");
        RelativeLayout popupRoot = (RelativeLayout) inflater.inflate(id, null, false);
        id = Utils.RID(context, "io_repro_android_activity_message_mini_wrapper", "id");
        final LinearLayout inAppView = (LinearLayout) popupRoot.findViewById(id);
        id = Utils.RID(context, "io_repro_android_message_title", "id");
        TextView titleView = (TextView) inAppView.findViewById(id);
        id = Utils.RID(context, "io_repro_android_message_image", "id");
        ImageView imageView = (ImageView) inAppView.findViewById(id);

        // Stored before the panel check, so DisplayMini and hide always act on the view from the
        // latest inflation.
        mInAppViewRef = new WeakReference<LinearLayout>(inAppView);

        Panel panel = mInAppMessage.getPanel();
        if (null == panel) {
            return false;
        }

        int side = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_image_view_side_size", "dimen"));
        int bannerHeight = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_height", "dimen"));
        // Centers the image vertically and rounds half up: a banner height of 60 and side of 45
        // give (15 + 1) / 2 = 8.
        int margin = (bannerHeight - side +1) / 2;
        ViewUtils.setLayoutParamsMargin(imageView, margin, margin, 0, margin);

        titleView.setText(panel.getBody());
        titleView.setTextColor(panel.getBodyTextColor());

        ImageStore imageStore = ImageStore.getInstance(context);
        Bitmap bitmap = null;
        // With no cached image the view keeps whatever its layout sets.
        Pair<String, Bitmap> image = imageStore.getPanelImage(panel);
        if (image != null) {
            bitmap = image.second;
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        PopupWindow popupWindow = new PopupWindow(activity);
        mPopupWindow = popupWindow;
        popupWindow.setContentView(popupRoot);
        popupWindow.setHeight(bannerHeight);
        // The height is fixed here; the width waits for the posted task, which reads the display
        // size again.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Positioning is deferred to the decor view's queue; the mPopupWindow check catches a hide
        // that ran in between.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (mPopupWindow == null) {
                    return;
                }

                Window appWindow = activity.getWindow();
                WindowManager.LayoutParams layoutParams = appWindow.getAttributes();
                // With FLAG_LAYOUT_NO_LIMITS the status bar height comes from the system dimen
                // resource (0 if not found); otherwise it is the top of the visible display frame.
                boolean isLayoutNoLimits = (layoutParams.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                        == WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                int statusBarHeight;
                if (isLayoutNoLimits) {
                    Resources resources = getResources();
                    int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
                    statusBarHeight = identifier > 0 ? resources.getDimensionPixelSize(identifier) : 0;
                } else {
                    Rect rect = new Rect();
                    rootView.getWindowVisibleDisplayFrame(rect);
                    statusBarHeight = rect.top;
                }

                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // In banner mode, In-App message size should be full scale.
                // Ignore modals parameters in Panel object.

                int xMoreWidth = size.x / 5;
                // The popup is made a fifth wider than the screen and the extra is padded on the
                // right, so content still spans the screen: 1080 wide gives 216, width 1296 and
                // right padding 216.
                mPopupWindow.setWidth(size.x + xMoreWidth);
                inAppView.setPadding(0, 0, xMoreWidth, 0);

                try {
                    // Anchored top-left and pushed down by the status bar height so the banner
                    // sits just below it.
                    mPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, statusBarHeight);
                } catch (WindowManager.BadTokenException e) {
                    // show() is called through fragment lifecycle and theoretically the token should
                    // be alive, so "never happen and caught just in case".
                    Log.v(e.toString());
                    return;
                }

                // The first show waits 500 ms and animates; later shows post at once with
                // zero-length animations.
                final boolean startAnimation = !mOnceShowAnimationStarted;
                mDisplayMini = new DisplayMini(BannerFragment.this, startAnimation);
                if (mOnceShowAnimationStarted) {
                    mHandler.post(mDisplayMini);
                } else {
                    mHandler.postDelayed(mDisplayMini, 500);
                }
            }
        });

        return true;
    }


    // FragmentActivity lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are handled here, so only orientation triggers a rebuild.
        reLayoutOnOrientationChanges();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShown = false;
        mCleanedUp = false;
        mOnceShowAnimationStarted = false;
        mOnceHideAnimationStarted = false;

        mHandler = new Handler();
        mCreateTime = SystemClock.uptimeMillis();

        Bundle bundle = getArguments();
        if (bundle == null) {
            Log.e("arguments of BannerFragment is null.");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log.e("Failed to show In-App message: something goes wrong while creating Fragment");
            return;
        }

        mInAppMessage = (InAppMessage) bundle.getSerializable(IN_APP_MESSAGE_KEY);
        mCTAController = new CTAController(this, mInAppMessage);
        // Called before anything is shown; show failures in onResume are undone through
        // clearDisplayState.
        mCTAController.claimThisMessageShouldDisplay();

        Context context = activity.getApplicationContext();
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        mCurrentOrientation = configuration.orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns an empty placeholder view; the banner lives in the PopupWindow, not in this view
        // hierarchy.
        super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            return new View(activity.getApplicationContext());
        } else {
            return new View(container.getContext());
        }
    }

    @Override
    public void onPause() {
        // The popup is torn down without cleanup and mShown cleared, so the next onResume shows it
        // again, without animation if it was shown before.
        super.onPause();
        mShown = false;
        hide(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fragment already cleaned up is only removed again, never re-shown.
        if (mCleanedUp) {
            Activity activity = getActivity();
            if (activity != null) {
                FragmentManager f = activity.getFragmentManager();
                if (f != null) {
                    try {
                        f.beginTransaction().remove(this).commit();
                    } catch (IllegalStateException e) {
                        Log.v("Fragment transaction failed.", e);
                    }
                }
            }
        } else {
            // If already shown, only a rotation check is made; otherwise show() runs.
            if (mShown) {
                reLayoutOnOrientationChanges();
            } else {
                boolean shownSuccess = show();
                // mShown is set even on failure; the failure path dismisses anything built,
                // removes the fragment and clears the controller's display state.
                mShown = true;
                if (!shownSuccess) {
                    removeWindowAndCallbacks();
                    cleanUpView();
                    mCTAController.clearDisplayState();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    // CTAController#CTAView implementation

    @Override
    public void hide() {
        // Slides the banner out, then removes the fragment once the animation ends or is
        // cancelled.
        hide(true, true);
    }


    // motion interpolator

    public static class SineBounceInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float t) {
            // Damped cosine, 1 - e^(-8t)·cos(12t): 0 at t = 0, about 1.15 near t = 0.2
            // (overshoot), and about 0.9997 at t = 1.
            return  (float) (-1.f * Math.pow(Math.E, -5 * 1.6 * t) * Math.cos(12 * t) + 1);
        }
    }

    public static class GestureListener implements GestureDetector.OnGestureListener {
        /**
         * Weak, so a pending gesture callback does not keep a destroyed fragment alive.
         */
        private final WeakReference<BannerFragment> mManagerRef;

        public GestureListener(BannerFragment manager) {
            mManagerRef = new WeakReference<BannerFragment>(manager);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown lets the detector receive the rest of the gesture, which
            // taps and flings need.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            BannerFragment manager = mManagerRef.get();
            if (manager == null) {
                return false;
            }
            // A tap runs the action at index 0 and reports whether the controller handled it.
            return manager.mCTAController.performAction(0);
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float veloX, float veloY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event1, float veloX, float veloY) {
            // an upward fling closes the banner
            if (veloY < 0) {
                BannerFragment controller = mManagerRef.get();
                if (controller != null) {
                    controller.mCTAController.closeDialog(true);
                }
            }
            return true;
        }
    }

    /**
     * Runs on mHandler after show() places the popup; it does nothing if the fragment, activity,
     * view or panel is gone.
     */
    public static class DisplayMini implements Runnable {
        private final WeakReference<BannerFragment> mFragmentRef;
        private final boolean mWithAnimation;

        public DisplayMini(BannerFragment fragment, boolean showAnimation) {
            mFragmentRef = new WeakReference<BannerFragment>(fragment);
            mWithAnimation = showAnimation;
        }

        @Override
        public void run() {
            final BannerFragment fragment = mFragmentRef.get();
            if (fragment == null) {
                return;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            if (fragment.mInAppViewRef == null) {
                // show() sets the reference before posting this, so null here breaks that order.
                Assert.assertFailed("fragment.mInAppViewRef should not be null.");
                return;
            }

            final LinearLayout inAppView = fragment.mInAppViewRef.get();
            if (inAppView == null) {
                return;
            }

            Context context = activity.getApplicationContext();
            Resources resources = context.getResources();
            final GestureDetector gesture = new GestureDetector(activity,
                    new GestureListener(fragment));

            Panel panel = fragment.mInAppMessage.getPanel();
            if (null == panel) {
                return;
            }

            // The touch listener sends each event to the gesture detector, which handles taps and
            // flings.
            inAppView.setVisibility(View.VISIBLE);
            inAppView.setBackgroundColor(panel.getWindowBackgroundColor());
            int height = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_banner_height", "dimen"));

            inAppView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return gesture.onTouchEvent(event);
                }
            });

            int id = Utils.RID(context, "io_repro_android_message_image", "id");
            ImageView icon = (ImageView) inAppView.findViewById(id);

            // Slides the banner from one banner height above its place down into position.
            TranslateAnimation up = new TranslateAnimation(0, 0, -height, 0);
            up.setInterpolator(new DecelerateInterpolator());
            if (mWithAnimation) {
                up.setDuration(200);
            } else {
                up.setDuration(0);
            }
            inAppView.startAnimation(up);

            // Grows the icon from nothing, pivoting on the point half a banner height from its
            // top-left corner.
            Animation zoomIn = new ScaleAnimation(
                    0.f, 1.f,
                    0.f, 1.f,
                    height / 2.f,
                    height / 2.f
            );
            zoomIn.setInterpolator(new SineBounceInterpolator());
            zoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Auto-close is scheduled only after the zoom ends, yet timed from
                    // mCreateTime, so re-shows keep the original deadline.
                    fragment.mRemover = new Remover(fragment);
                    fragment.mHandler.postAtTime(
                            fragment.mRemover,
                            fragment.mCreateTime + BANNER_REMOVE_TIME
                    );
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (mWithAnimation) {
                zoomIn.setDuration(400);
                zoomIn.setStartOffset(200);
            } else {
                zoomIn.setDuration(0);
                zoomIn.setStartOffset(0);
            }
            icon.startAnimation(zoomIn);

            // Set on every run, so any later show skips the delay and animations.
            fragment.mOnceShowAnimationStarted = true;
        }
    }

    /**
     * Closes the message through the controller when the deadline passes, but only while the
     * fragment, its activity and the banner view are all still present.
     */
    public static class Remover implements Runnable {
        private final WeakReference<BannerFragment> mManagerRef;

        public Remover(BannerFragment manager) {
            mManagerRef = new WeakReference<BannerFragment>(manager);
        }

        @Override
        public void run() {
            BannerFragment manager = mManagerRef.get();
            if (manager == null
                    || manager.mInAppViewRef == null
                    || manager.getActivity() == null
                    || manager.mInAppViewRef.get() == null) {
                return;
            }
            manager.mCTAController.closeDialog(false);
        }
    }
}
