// Stand-in for the (unavailable) Google Play Services maps class BitmapDescriptor, for this app's
// build.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image a marker is drawn with. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
