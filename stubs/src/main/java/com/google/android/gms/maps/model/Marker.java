// Stand-in for the (unavailable) Google Play Services maps class Marker, for this app's build.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A marker on a GoogleMap. At most one marker of a map shows its info window, and a hidden marker
 * shows none.
 */
public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final Bitmap icon;
	private final List<Marker> mapMarkers;
	private final Runnable onChange;
	private boolean visible = true;
	private boolean infoWindowShown = false;

	/**
	 * Called by GoogleMap.addMarker. mapMarkers is the map's list of markers, and onChange redraws
	 * the map.
	 */
	public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable onChange) {
		if (options.position == null)
			throw new IllegalArgumentException("marker position not set");
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon != null ? options.icon.bitmap : null;
		this.mapMarkers = mapMarkers;
		this.onChange = onChange;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			infoWindowShown = false;
		onChange.run();
	}

	/** Shows this marker's info window, closing any other on the map. Does nothing while hidden. */
	public void showInfoWindow() {
		if (!visible)
			return;
		for (Marker marker : mapMarkers)
			marker.infoWindowShown = false;
		infoWindowShown = true;
		onChange.run();
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			infoWindowShown = false;
			onChange.run();
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	// Read by the map view of this stand-in.

	public LatLng getPosition() {
		return position;
	}

	public boolean isVisible() {
		return visible;
	}

	/** The marker's image, or null for the default marker. */
	public Bitmap getIconBitmap() {
		return icon;
	}
}
