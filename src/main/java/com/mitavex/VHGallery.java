/*
 * A Gallery that shares its gestures with a VHScrollView inside the selected ProductItemView.
 * onInterceptTouchEvent refreshes currScrollView on every touch event, and onFling and onScroll
 * then check its isActive flag. While that flag is set, vertical movement scrolls the inner view
 * and the gallery does not page. Otherwise a fast horizontal fling moves exactly one item by
 * sending D-pad key events, because Gallery's own fling is never called.
 */
package com.mitavex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.mitavex.vhservice.VHService;

public class VHGallery extends Gallery {

	/**
	 * A threshold in pixels per second, compared with velocityX from the gesture detector.
	 */
	private int swipeVelocity = 500;
	
	VHScrollView currScrollView;
	
	public VHGallery(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		VHService.log("velocityX=" + velocityX + "velocityY=" + velocityY);
		
		if(currScrollView != null) {
			// Negated because an upward finger fling reports a negative velocityY, while
			// ScrollView.fling needs a positive value to scroll toward the bottom.
			currScrollView.fling(-(int)velocityY);
			if (currScrollView.isActive) {
				return false;
			}
		}

		// For example, 800 goes to the previous item, -800 to the next, and 300 does nothing.
		if (velocityX > swipeVelocity) {
			scrollToPrev();
        } else if (velocityX < -swipeVelocity) {
           scrollToNext();
        }
		
	    return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try{
			currScrollView = getCurrScrollView();
		} catch(NullPointerException e) {
			VHService.logE(e);
		}

	    return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		boolean intercept = false;
		
		// While the inner view is active, only distanceY is used and false is returned; otherwise
		// Gallery scrolls normally.
		if(currScrollView != null && currScrollView.isActive)
			currScrollView.scrollBy(0, (int)distanceY);
		else 
			intercept = super.onScroll(e1, e2, distanceX, distanceY);
		
		
		return intercept;
	}
	
	private VHScrollView getCurrScrollView() {
		// Assumes every selected child is a ProductItemView; with no selection the result is null.
		ProductItemView selectedItemView = (ProductItemView) this.getSelectedView();
	    	
		VHScrollView currVerticalScrollView = null;
	    if(selectedItemView != null)
	    	currVerticalScrollView = selectedItemView.mScrollView; 
	    
	    
	    return currVerticalScrollView;
	}
	
	public boolean isVerticalScrollViewActive() {
		return currScrollView != null ? currScrollView.isActive : false;
	}
	
	/**
	 * A synthetic LEFT key press makes Gallery move one item back with its normal animation;
	 * scrollToNext does the same with RIGHT.
	 */
	public void scrollToPrev() {
		KeyEvent evtKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		this.dispatchKeyEvent(evtKey);
	}
	
	public void scrollToNext() {
		KeyEvent evtKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		this.dispatchKeyEvent(evtKey);
	}
	
}
