/*
 * Gives an ImageView pressed feedback. onTouchEvent applies a color filter on the first
 * ACTION_DOWN and clears it on the next ACTION_UP, with mIsSelected keeping the two in step. Each
 * constructor calls init so the button starts unpressed.
 */
package com.mitavex;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TintableButton extends ImageView {

    /**
     * True from a press until its lift, so repeated down events do not reapply the filter.
     */
    private boolean mIsSelected;

    public TintableButton(Context context) {
        super(context);

        init();
    }

    public TintableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TintableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mIsSelected = false;
    }

    public void setTintColor(Color color) {
        setColorFilter(0xff000000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsSelected) {
            setColorFilter(0x99000000);
            mIsSelected = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && mIsSelected) {
            setColorFilter(0);
            mIsSelected = false;
        }
        // The event still reaches ImageView, so click listeners fire as usual.
        return super.onTouchEvent(event);
    }
}
