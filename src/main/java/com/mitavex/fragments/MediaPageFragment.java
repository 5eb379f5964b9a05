/*
 * Shows one media item full screen in a MediaView, taking its URL from IntentHelper under
 * "KEY_URL" and keeping it in saved instance state so a rebuilt fragment shows the same item;
 * tapping the view finishes the activity.
 */
package com.mitavex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitavex.MediaView;
import com.mitavex.pager.VHFragment;
import com.mitavex.vhservice.IntentHelper;

import java.net.URL;

public class MediaPageFragment extends VHFragment {

    private URL mCurrentUrl;

    public MediaPageFragment() {
        // The URL must be stored in IntentHelper under "KEY_URL" before this fragment is
        // constructed.
        mCurrentUrl = (URL) IntentHelper.getObjectForKey("KEY_URL");
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A fragment the system rebuilds takes its URL from its saved state
		if (savedInstanceState != null) {
			mCurrentUrl = (URL) savedInstanceState.getSerializable("KEY_URL");
		}
		//set the object back...
		IntentHelper.addObjectForKey(mCurrentUrl, "KEY_URL");
		MediaView layout = new MediaView(getActivity());
		layout.setIsThumbMode(false);

		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		};
		layout.setOnClickListener(closeListener);
		layout.setTag(closeListener);


		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("KEY_URL", mCurrentUrl);
	}
}
