// Stand-in for the (unavailable) Google Play Services maps class BitmapDescriptorFactory, for this
// app's build.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/** Throws NullPointerException for a null bitmap. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		if (image == null)
			throw new NullPointerException("image must not be null");
		return new BitmapDescriptor(image);
	}
}
