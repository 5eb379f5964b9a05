// Stand-in for the (unavailable) Google Play Services maps class SupportMapFragment, for this app's
// build.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment showing a GoogleMap, as declared by a <fragment> tag in a layout. */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap();
		return map.createView(inflater.getContext());
	}

	/** The map, or null until the fragment's view has been created. */
	public GoogleMap getMap() {
		return map;
	}
}
