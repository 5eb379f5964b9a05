// Stand-in for the (unavailable) Google Play Services maps class CameraUpdate, for this app's build.
package com.google.android.gms.maps;

/** A camera move for GoogleMap.animateCamera. Made by CameraUpdateFactory. */
public abstract class CameraUpdate {
	CameraUpdate() {
	}

	/** The camera {x, y, zoom} (as GoogleMap.cameraX, cameraY, zoom) this update moves the map to. */
	abstract double[] target(GoogleMap map);
}
