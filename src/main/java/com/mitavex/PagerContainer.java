/*
 * Adds nothing to FrameLayout yet. Both constructors only forward to it, so the container can be
 * built in code or inflated from XML.
 */
package com.mitavex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that holds a pager.
 */
public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context) {
        super(context);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
