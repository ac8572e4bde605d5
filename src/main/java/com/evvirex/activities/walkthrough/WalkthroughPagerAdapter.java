/*
 * Pager adapter over a WalkthroughInfoContainer. getItem builds a new PageFragment for the model
 * at that position and passes it the title and text through the arguments bundle; getCount is the
 * number of models. FragmentStatePagerAdapter may destroy and recreate pages, and the text rides
 * in the arguments rather than a field, so a recreated page shows it again.
 */
package com.evvirex.activities.walkthrough;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evvirex.Model.Output.WalkthroughInfoContainer;

/**
 * One page per walkthrough model: its title over its text.
 */
public class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {

    private final WalkthroughInfoContainer container;

    public WalkthroughPagerAdapter(FragmentManager fragmentManager, WalkthroughInfoContainer container) {
        // With this behaviour only the page on screen is resumed; the other pages stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.container = container;
    }

    @Override
    public Fragment getItem(int position) {
        WalkthroughInfoContainer.Page page = container.models.get(position);
        Bundle args = new Bundle();
        // The two line breaks put one blank line between the title and the text in the single
        // TextView.
        args.putString("text", page.title + "\n\n" + page.text);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return container.models.size();
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(18);
            text.setText(requireArguments().getString("text"));
            return text;
        }
    }
}
