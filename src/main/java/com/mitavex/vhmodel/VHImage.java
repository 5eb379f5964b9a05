/*
 * Reads an image's URL and numeric type from JSON; an unknown type number gives a null imageType.
 */
package com.mitavex.vhmodel;

import org.json.JSONObject;

public class VHImage {
	public String imageURL;
	public VHImageType imageType;

	public VHImage(JSONObject jsonObject) {
		imageType =	VHImageType.fromInt(jsonObject.optInt("Type"));
		imageURL = jsonObject.optString("ImageURL");
	}
}
