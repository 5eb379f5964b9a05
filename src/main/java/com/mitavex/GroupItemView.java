/*
 * Builds a catalogue group tile: an image loaded through AQuery from the group's thumbnail URL,
 * with a title text view in the shared font and the language service's alignment. setSelected and
 * setDeSelected change only the title's background, to the current theme's primary accent colour
 * or a half-transparent black resource.
 */
package com.mitavex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.mitavex.vhactivity.R;
import com.mitavex.vhmodel.VHCatalogueGroup;
import com.mitavex.vhservice.VHFontManager;
import com.mitavex.vhservice.VHLanguageService;
import com.mitavex.vhservice.VHService;

/**
 * GroupItem view.
 */
public class GroupItemView extends RelativeLayout {

	public VHCatalogueGroup  group;
	private TextView titleTextView;					

	public GroupItemView(Context context, VHCatalogueGroup group) {
		super(context);

		this.group = group;

		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.group_item_layout, null);
		
		// The layout is inflated without a parent and then added as a child, so findViewById on
		// this view reaches its children.
		this.addView(rootView);

        AQuery aq = new AQuery(this);
		ImageOptions options = new ImageOptions();
		options.memCache = true;
		options.animation = AQuery.FADE_IN_NETWORK;
        // The image view has not been laid out yet in the constructor, so getWidth returns 0 here.
        options.targetWidth = findViewById(R.id.group_imageView).getWidth();

        aq.id(R.id.group_imageView).image(group.thumbnailUrl(), options);
		
		titleTextView = (TextView)findViewById(R.id.group_title_textView);
		
		titleTextView.setText(group.getName());
		
		titleTextView.setTypeface(VHFontManager.aileronRegular);
		
		titleTextView.setGravity( VHLanguageService.getInstance().getGravityAlignment());
		
	}
	
	public void setSelected(){
		VHService.log("thumb="+group.thumbnailUrl());
		titleTextView.setBackgroundColor(VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor);
	}
	public void setDeSelected(){
		titleTextView.setBackgroundColor(getResources().getColor(R.color.black_transparent_50p));
	}

}
