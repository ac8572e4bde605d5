/*
 * Base for the home page's list fragments: a liveness check and the host cast to BaseActivity.
 */
package com.evvirex.fragments;

import androidx.fragment.app.Fragment;

import com.evvirex.activities.BaseActivity;

/**
 * Base of the home page's list pages.
 */
public class BaseListFragment extends Fragment {

    /**
     * Whether the page is still attached to a live screen, so an answer that arrives late may touch its views.
     */
    public boolean isActive() {
        // False once the fragment is detached or while its host is finishing; callbacks that
        // arrive after that should skip view updates.
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    public BaseActivity getBaseActivity() {
        // The cast throws ClassCastException unless the host is a BaseActivity.
        return (BaseActivity) getActivity();
    }
}
