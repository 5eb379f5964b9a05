/*
 * ScrollView with a public isActive flag; when it is set, VHGallery sends vertical gestures to it
 * instead of paging.
 */
package com.mitavex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class VHScrollView extends ScrollView {

	public boolean isActive = false;
	
	public VHScrollView(Context context) {
		super(context);
	}

	public VHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
}
