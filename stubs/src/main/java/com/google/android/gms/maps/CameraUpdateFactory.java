// Stand-in for the (unavailable) Google Play Services maps class CameraUpdateFactory, for this
// app's build.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Centres the camera on latLng at the given zoom level. */
	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			double[] target(GoogleMap map) {
				return new double[] {GoogleMap.mercatorX(latLng.longitude), GoogleMap.mercatorY(latLng.latitude), zoom};
			}
		};
	}

	/**
	 * Centres the camera on the bounds at the largest zoom that shows all of them inside the map,
	 * less padding pixels on each side. A map not laid out yet is taken as the size of the screen.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			double[] target(GoogleMap map) {
				double west = GoogleMap.mercatorX(bounds.southwest.longitude);
				double east = GoogleMap.mercatorX(bounds.northeast.longitude);
				double north = GoogleMap.mercatorY(bounds.northeast.latitude);
				double south = GoogleMap.mercatorY(bounds.southwest.latitude);
				// Room for the bounds as a share of the world at zoom 0; each zoom level doubles it.
				double roomX = Math.max(1, map.width() - 2 * padding) / map.worldSize(0);
				double roomY = Math.max(1, map.height() - 2 * padding) / map.worldSize(0);
				double zoom = Math.min(Math.log(roomX / (east - west)), Math.log(roomY / (south - north))) / Math.log(2);
				return new double[] {(west + east) / 2, (north + south) / 2, zoom};
			}
		};
	}

	/** Moves the camera right by xPixel and down by yPixel screen pixels. */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		return new CameraUpdate() {
			@Override
			double[] target(GoogleMap map) {
				double world = map.worldSize(map.zoom);
				return new double[] {map.cameraX + xPixel / world, map.cameraY + yPixel / world, map.zoom};
			}
		};
	}
}
