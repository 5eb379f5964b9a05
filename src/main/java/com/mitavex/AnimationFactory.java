package com.mitavex;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Card flips between the two children of a ViewAnimator.
 */
public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Flips to the other child: the shown child folds to its edge in the first half of the
     * duration, the other one unfolds from the opposite edge in the second half.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir, long duration) {
        float outPivot = dir == FlipDirection.LEFT_RIGHT ? 1f : 0f;
        Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, outPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(duration / 2);
        Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f - outPivot, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(duration / 2);
        in.setStartOffset(duration / 2);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        if (viewAnimator.getDisplayedChild() == 0) {
            viewAnimator.showNext();
        } else {
            viewAnimator.showPrevious();
        }
    }
}
