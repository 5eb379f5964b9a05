/*
 * A map location: a catalogue product plus a coordinate, a group id, a recommended flag, and the
 * group object that VHMap links after parsing.
 */
package com.mitavex.vhmodel;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class VHMapLocation  extends VHCatalogueProduct {
	public LatLng coordinate;
	public String groupId;
	public boolean recommended;
	public VHMapGroup group;
	
	@Override
	public void updateFromJSONObject(JSONObject object) {
		super.updateFromJSONObject(object);
		
		// optDouble gives NaN when a key is absent, and casting to float keeps only about seven
		// significant digits before LatLng widens it back.
		float latitude = (float) object.optDouble("Latitude");
		float longitude = (float) object.optDouble("Longitude");

		this.coordinate = new LatLng(latitude, longitude);
		groupId = object.optString("GroupId");
		recommended = object.optBoolean("Recommended");
	}
}
