// Stand-in for the (unavailable) Google Play Services maps class LatLng, for this app's build.
package com.google.android.gms.maps.model;

/**
 * A point in degrees. The latitude is clamped to [-90, 90] and the longitude wrapped into
 * [-180, 180); NaN stays NaN.
 */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		if (longitude >= -180 && longitude < 180)
			this.longitude = longitude;
		else
			this.longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
