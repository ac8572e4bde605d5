/*
 * Shows a paged walkthrough built from the stored WalkthroughInfoContainer and finishes at once
 * when there is none or it has no pages. A row of dots follows the selected page through the
 * page-change listener, and the skip button only closes the activity. When started with the
 * "SPLASH" action, the walkthrough is marked as shown for the container's id, and the button reads
 * "skip" until the last page. From any other action it reads "done" throughout.
 */
package com.evvirex.activities.walkthrough;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.evvirex.Model.Output.WalkthroughInfoContainer;
import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;
import com.evvirex.Util.PagerScroller;
import com.evvirex.activities.BaseActivity;

import followerchief.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WalkthroughActivity extends BaseActivity {

    ViewPager.OnPageChangeListener pageChangeListener;
    public WalkthroughPagerAdapter pagerAdapter;
    LinearLayout dotsLayout;
    AppCompatButton skipButton;
    /**
     * Intent action; "SPLASH" selects the marking and skip/done behaviour.
     */
    String action;
    /**
     * Parallel to the pages: dot x stands for page x.
     */
    List<AppCompatImageView> dots = new ArrayList<>();
    private ViewPager viewPager;

    private void onSkipClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        viewPager = findViewById(R.id.pager);
        dotsLayout = findViewById(R.id.ly_dots);
        skipButton = findViewById(R.id.bt_skip);
        action = getIntent().getAction();

        WalkthroughInfoContainer container = AppSettings.getWalkthroughInfo();
        if (container == null || container.models.size() == 0) {
            finish();
            return;
        }
        // Marked as shown when it opens, not when the user reaches the end.
        if ("SPLASH".equals(action))
            AppUtils.setWalkthroughShown(container.id);
        else
            skipButton.setText(R.string.done);
        pagerAdapter = new WalkthroughPagerAdapter(getSupportFragmentManager(), container);
        viewPager.setAdapter(pagerAdapter);
        // One indicator dot per page, the first one highlighted
        for (int x = 0; x < container.models.size(); x++) {
            AppCompatImageView dot = new AppCompatImageView(this);
            // Each dot is 10dp square, and every dot after the first has a 5dp left gap.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(10), AppUtils.dpToPx(10));
            if (x != 0)
                layoutParams.leftMargin = AppUtils.dpToPx(5);
            dot.setLayoutParams(layoutParams);
            if (x == 0)
                dot.setImageResource(R.drawable.dot_black);
            else
                dot.setImageResource(R.drawable.dot_gray);
            dotsLayout.addView(dot);
            dots.add(dot);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int x = 0; x < dots.size(); x++) {
                    if (position == x)
                        dots.get(x).setImageResource(R.drawable.dot_black);
                    else
                        dots.get(x).setImageResource(R.drawable.dot_gray);
                }

                if (!"SPLASH".equals(action)) {
                    skipButton.setText(R.string.done);

                } else {
                    // The last index is dots.size() - 1. With 3 pages, position 2 shows "done" and
                    // positions 0 and 1 show "skip".
                    if (position == dots.size() - 1) {
                        skipButton.setText(R.string.done);
                    } else skipButton.setText(R.string.skip);

                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        // Swap the pager's internal scroller for a custom one
        try {
            // The scroller is replaced through the declared field "mScroller". Any failure, such as a
            // missing field or denied access, is ignored and the pager keeps its own scrolling.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PagerScroller scroller = new PagerScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (Exception e) {
        }

        // Clearing first leaves this listener as the only one on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps up to four pages on each side of the current one alive instead of recreating them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCurrentItem(0);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClick(v);
            }
        });
    }

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }
}
