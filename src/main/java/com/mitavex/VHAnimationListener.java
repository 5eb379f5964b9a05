package com.mitavex;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose methods do nothing; callers override what they need.
 */
public class VHAnimationListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
