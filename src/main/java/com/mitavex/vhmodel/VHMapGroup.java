package com.mitavex.vhmodel;

import android.graphics.Color;

import org.json.JSONObject;

public class VHMapGroup  extends VHGenericContent {
	public int groupColor;

	@Override
	public void updateFromJSONObject(JSONObject object) {
		super.updateFromJSONObject(object);
		
		// Expects "r,g,b" decimals; "255,0,0" gives red at alpha 66 of 255, about 26% opaque.
		// Spaces after the commas are allowed. Other counts leave groupColor 0.
		String groupColour = object.optString("GroupColour");
		String[] components = groupColour.split(",\\s*");
		if (components.length == 3) {
			int red = Integer.parseInt(components[0]);
			int green = Integer.parseInt(components[1]);
			int blue = Integer.parseInt(components[2]);
			this.groupColor = Color.argb(66, red, green, blue);
		}
	}
}
