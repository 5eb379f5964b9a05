// Stand-in for the (unavailable) Google Play Services maps class UiSettings, for this app's build.
package com.google.android.gms.maps;

/** The map's on-screen controls. Got from GoogleMap.getUiSettings. */
public final class UiSettings {
	boolean zoomControlsEnabled = true;
	private final Runnable onChange;

	UiSettings(Runnable onChange) {
		this.onChange = onChange;
	}

	/**
	 * A compass only shows while the camera is rotated or tilted, which this map never is, so there
	 * is no compass to switch on or off.
	 */
	public void setCompassEnabled(boolean enabled) {
	}

	/** Shows or hides the zoom in/out buttons at the map's bottom right. They are shown at first. */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		onChange.run();
	}
}
