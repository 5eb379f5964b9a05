// Stand-in for the (unavailable) Google Play Services maps class LatLngBounds, for this app's build.
package com.google.android.gms.maps.model;

/**
 * The smallest latitude/longitude box around a set of points. It does not wrap across the
 * 180th meridian.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {
		private boolean hasPoints = false;
		private double south, west, north, east;

		public Builder include(LatLng point) {
			if (!hasPoints) {
				hasPoints = true;
				south = north = point.latitude;
				west = east = point.longitude;
			} else {
				south = Math.min(south, point.latitude);
				north = Math.max(north, point.latitude);
				west = Math.min(west, point.longitude);
				east = Math.max(east, point.longitude);
			}
			return this;
		}

		/** Throws IllegalStateException when no point was included. */
		public LatLngBounds build() {
			if (!hasPoints)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
