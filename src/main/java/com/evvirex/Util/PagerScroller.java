/*
 * A Scroller whose every page move runs for 600 ms with deceleration.
 */
package com.evvirex.Util;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * The walkthrough pager's scroller: pages glide over a fixed, slower duration.
 */
public class PagerScroller extends Scroller {

    private static final int DURATION = 600;

    public PagerScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration the pager asks for is ignored, so even a short fling takes the full 600 ms.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
