package io.repro.android.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets the margins of a view, in pixels, when its layout params have margins; otherwise does
     * nothing.
     */
    public static void setLayoutParamsMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            // Setting the params again makes the view lay out anew, so the new margins take
            // effect.
            view.setLayoutParams(params);
        }
    }
}
