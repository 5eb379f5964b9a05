/*
 * A home marker on the map: the shared content fields plus a coordinate.
 */
package com.mitavex.vhmodel;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class VHMapHome extends VHGenericContent {
	public LatLng coordinate;
	
	@Override
	public void updateFromJSONObject(JSONObject object) {
		super.updateFromJSONObject(object);
		
		// optDouble gives NaN for a missing key, and the float cast keeps about seven significant
		// digits.
		float latitude = (float) object.optDouble("Latitude");
		float longitude = (float) object.optDouble("Longitude");

		this.coordinate = new LatLng(latitude, longitude);
	}
}
