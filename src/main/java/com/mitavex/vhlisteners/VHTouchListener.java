/*
 * Turns a single touch gesture into one of four swipe callbacks by comparing where the finger went
 * down with where it lifted. The listener holds either a VHActivity or a VHFragment, depending on
 * the constructor used, and each swipe method forwards to the activity when one is set and
 * otherwise to the fragment. Horizontal movement takes priority: the vertical test runs only when
 * no horizontal swipe fired.
 */
package com.mitavex.vhlisteners;

import android.view.MotionEvent;
import android.view.View;

import com.mitavex.pager.VHFragment;
import com.mitavex.vhactivity.VHActivity;

public class VHTouchListener implements View.OnTouchListener {

	final static String logTag = "VHTouchListener";

	/**
	 * Distance in pixels that a release must strictly exceed along one axis before it counts as a
	 * swipe.
	 */
	static final int MIN_DISTANCE = 100;
	/**
	 * The press position is stored at ACTION_DOWN and read at ACTION_UP, so the two events must
	 * arrive in that order on the same listener.
	 */
	private float downX,downY,upX,upY;
	private VHActivity activity = null;
	private VHFragment fragment = null;

	public VHTouchListener(VHFragment f) {
		fragment = f;
	}

	public VHTouchListener(VHActivity a) {
		activity = a;
	}

	public void onRightToLeftSwipe() {
		if(activity != null){
			activity.swipeLeft();
		} else {
			fragment.swipeLeft();
		}
	}

	public void onLeftToRightSwipe() {

		if(activity != null){
			activity.swipeRight();
		} else {
			fragment.swipeRight();
		}
	}

	public void onTopToBottomSwipe() {

		if(activity != null){
			activity.swipeDown();
		} else {
			fragment.swipeDown();
		}
	}

	public void onBottomToTopSwipe() {

		if(activity != null){
			activity.swipeUp();
		} else {
			fragment.swipeUp();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				// Returning true for ACTION_DOWN is what makes the view keep sending this listener
				// the later ACTION_UP.
				handled = true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY = event.getY();

				// A positive deltaX means the finger moved left; for example, down at x=300 and up
				// at x=150 gives 150, which is over 100, so a right-to-left swipe fires.
				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// check the swipe horizontally
				if (Math.abs(deltaX) > MIN_DISTANCE){
					// left or right
					if (deltaX < 0) {
						this.onLeftToRightSwipe();
						handled = true;
					}
					if (deltaX > 0) {
						this.onRightToLeftSwipe();
						handled = true;
					}
				}
				// check the swipe vertically
				if (!handled && Math.abs(deltaY) > MIN_DISTANCE){
					if (deltaY < 0) {
						this.onTopToBottomSwipe();
						handled = true;
					}
					if (deltaY > 0) {
						this.onBottomToTopSwipe();
						handled = true;
					}
				}
				break;
			}
		}
		return handled;
	}

}
