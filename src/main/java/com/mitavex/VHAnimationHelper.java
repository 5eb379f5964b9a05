/*
 * Builds view animations on demand: each call returns a new TranslateAnimation or AlphaAnimation
 * with the given duration in milliseconds and a fixed interpolator, and the overloads with a
 * second argument add a start offset. Translations use RELATIVE_TO_PARENT, so 1.0f is one full
 * parent width or height. For a 1080 px wide parent, inFromRight starts 1080 px right of the
 * view's place and ends at its place. fadeOutIn instead drives the target's alpha property with
 * ObjectAnimator and chains a second animator.
 */
package com.mitavex;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class VHAnimationHelper {
	/**
	 * Moves along x only, from +1.0 parent width to 0; AccelerateInterpolator starts slowly and
	 * finishes fast.
	 */
	public static Animation inFromRight(long animtime) {
		
		Animation inFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  +1.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromRight.setDuration(animtime);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		
		return inFromRight;
	}
	
	/**
	 * Same motion as the one-argument version, but it begins startOffset milliseconds after the
	 * animation starts; every offset overload here delays in the same way.
	 */
	public static Animation inFromRight(long animtime, long startOffset) {
		
		Animation inFromRight = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  +1.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromRight.setDuration(animtime);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		inFromRight.setStartOffset(startOffset);
		
		return inFromRight;
	}
	
	/**
	 * Moves along y only, from one parent height below to 0; DecelerateInterpolator starts fast
	 * and eases into place.
	 */
	public static Animation inFromBottom(long animtime) {
		
		Animation inFromBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromBottom.setDuration(animtime);
		inFromBottom.setInterpolator(new DecelerateInterpolator());
		
		return inFromBottom;
	}
	
	public static Animation inFromBottom(long animtime, long startOffset) {
		
		Animation inFromBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, +1.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromBottom.setDuration(animtime);
		inFromBottom.setInterpolator(new DecelerateInterpolator());
		inFromBottom.setStartOffset(startOffset);
		
		return inFromBottom;
	}
	
	/**
	 * Starts one parent height above (-1.0) and decelerates down to the view's place.
	 */
	public static Animation inFromTop(long animtime) {
		
		Animation inFromTop = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromTop.setDuration(animtime);
		inFromTop.setInterpolator(new DecelerateInterpolator());
		
		return inFromTop;
	}
	
	public static Animation inFromTop(long animtime, long startOffset) {
		
		Animation inFromTop = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT,	0.0f);
		inFromTop.setDuration(animtime);
		inFromTop.setInterpolator(new DecelerateInterpolator());
		inFromTop.setStartOffset(startOffset);
		
		return inFromTop;
	}

	/**
	 * Leaves along x from 0 to -1.0 parent width, speeding up as it goes.
	 */
	public static Animation outToLeft(long animtime) {
		
		Animation outtoLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  -1.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(animtime);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		
		return outtoLeft;
	}
	
	public static Animation outToLeft(long animtime, long startOffset) {
		
		Animation outtoLeft = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,  0.0f, TranslateAnimation.RELATIVE_TO_PARENT,  -1.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(animtime);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		outtoLeft.setStartOffset(startOffset);
		
		return outtoLeft;
	}
	
	/**
	 * Enters from one parent width to the left, accelerating, which mirrors inFromRight.
	 */
	public static Animation inFromLeft(long animtime) {
		Animation inFromLeft = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(animtime);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	public static Animation inFromLeft(long animtime, long startOffset) {
		Animation inFromLeft = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(animtime);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		inFromLeft.setStartOffset(startOffset);
		return inFromLeft;
	}
	
	/**
	 * Leaves along x from 0 to +1.0 parent width, accelerating.
	 */
	public static Animation outToRight(long animtime) {
		Animation outtoRight = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); 
		outtoRight.setDuration(animtime);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	public static Animation outToRight(long animtime, long startOffset) {
		Animation outtoRight = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f); 
		outtoRight.setDuration(animtime);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		outtoRight.setStartOffset(startOffset);
		return outtoRight;
	}
	
	/**
	 * Leaves upward from 0 to -1.0 parent height; unlike the other exits, it decelerates.
	 */
	public static Animation outToTop(long animtime) {
		Animation outToTop = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
		outToTop.setDuration(animtime);
		outToTop.setInterpolator(new DecelerateInterpolator());
		return outToTop;
	}
	
	public static Animation outToTop(long animtime, long startOffset) {
		Animation outToTop = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
		outToTop.setDuration(animtime);
		outToTop.setInterpolator(new DecelerateInterpolator());
		outToTop.setStartOffset(startOffset);
		return outToTop;
	}
	
	/**
	 * Leaves downward from 0 to +1.0 parent height with DecelerateInterpolator.
	 */
	public static Animation outToBottom(long animtime) {
		Animation outToBottom = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f);
		outToBottom.setDuration(animtime);
		outToBottom.setInterpolator(new DecelerateInterpolator());
		return outToBottom;
	}
	
	public static Animation outToBottom(long animtime, long startOffset) {
		Animation outToBottom = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, 
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, +1.0f);
		outToBottom.setDuration(animtime);
		// Unlike the one-argument outToBottom, this overload uses AccelerateInterpolator.
		outToBottom.setInterpolator(new AccelerateInterpolator());
		outToBottom.setStartOffset(startOffset);
		return outToBottom;
	}
	
	/**
	 * Alpha goes from 1 to 0, accelerating, so most of the fading happens near the end.
	 */
	public static Animation fadeOut(long animTime) {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(animTime);
		return fadeOut;
	}
	
	public static Animation fadeOut(long animTime, long startOffset) {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(animTime);
		fadeOut.setStartOffset(startOffset);
		return fadeOut;
	}

	public static Animation fadeIn(long animTime) {
		Animation fadeIn = new AlphaAnimation(0, 1);
		// Factor 20 gives alpha = 1 - (1 - t)^40; at t = 0.1 that is about 0.985, so the view is
		// almost opaque right away. The offset overload below uses the default factor, giving only
		// 0.19 at the same point.
		fadeIn.setInterpolator(new DecelerateInterpolator(20));
		fadeIn.setDuration(animTime);
		return fadeIn;
	}
	
	public static Animation fadeIn(long animTime, long startOffset) {
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(animTime);
		fadeIn.setStartOffset(startOffset);
		return fadeIn;
	}
	
	/**
	 * Animates the target's alpha to 0, reading the start value from the target and using
	 * ObjectAnimator's default duration, then starts a second animator back to 1 when the first
	 * ends. The target needs float getAlpha/setAlpha, which are found by reflection. Only the
	 * first animator is returned, so the caller cannot reach the fade-in. Cancelling the returned
	 * animator still fires onAnimationEnd, so the fade-in runs anyway.
	 */
	public static ObjectAnimator fadeOutIn(final Object target) {
		ObjectAnimator animSet = ObjectAnimator.ofFloat(target, "alpha", 0);
		
		animSet.start();
		// The listener is added after start(), which still works because the end callback comes on
		// a later animation frame.
		animSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				ObjectAnimator animSet = ObjectAnimator.ofFloat(target, "alpha", 1);
				animSet.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		
		return animSet;
	}
}
