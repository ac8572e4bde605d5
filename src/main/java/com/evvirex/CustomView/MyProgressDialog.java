/*
 * Shows and hides a dimmed, full-size overlay with a centred spinner on a view group, finding it
 * again by its tag; the activity variants target the content view and move the work to the UI
 * thread.
 */
package com.evvirex.CustomView;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evvirex.activities.BaseActivity;

/**
 * A progress wheel laid over a screen or a dialog's root view while a request runs.
 */
public class MyProgressDialog {

    private static final String TAG = "progress";

    public static void showProgress(ViewGroup root) {
        // The tag check makes repeated shows add only one overlay, so a single hide removes it.
        if (root == null || root.findViewWithTag(TAG) != null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(root.getContext());
        overlay.setTag(TAG);
        // Clickable so that touches land on the overlay and not on the views beneath it.
        overlay.setClickable(true);
        // The alpha is 0x66 of 0xFF, about 40 percent black.
        overlay.setBackgroundColor(0x66000000);
        ProgressBar bar = new ProgressBar(root.getContext());
        overlay.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hideProgress(ViewGroup root) {
        // A null root or a missing overlay makes the hide do nothing.
        View overlay = root == null ? null : root.findViewWithTag(TAG);
        if (overlay != null) {
            root.removeView(overlay);
        }
    }

    /**
     * The screen variants may be called from any thread (a list reload runs after a worker's delete).
     */
    public static void showProgress(BaseActivity activity) {
        // findViewById runs inside the posted lambda, so the view lookup also happens on the UI
        // thread.
        activity.runOnUiThread(() -> showProgress(activity.findViewById(android.R.id.content)));
    }

    public static void hideProgress(BaseActivity activity) {
        activity.runOnUiThread(() -> hideProgress(activity.findViewById(android.R.id.content)));
    }
}
