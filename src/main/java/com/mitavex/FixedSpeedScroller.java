package com.mitavex;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller for ViewPager's mScroller whose scrolls take a set duration. A negative duration
 * (the state after disableCustomAnimation) keeps the duration that ViewPager asks for.
 */
public class FixedSpeedScroller extends Scroller {

    private int mDuration = -1;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void disableCustomAnimation() {
        mDuration = -1;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration < 0 ? duration : mDuration);
    }
}
