/*
 * Extends a navigable item with a result image URL and name, read after the parent parses its own
 * fields.
 */
package com.mitavex.vhmodel;

import org.json.JSONObject;

public class VHSearchResultsItem extends VHGenericNavigableItem {
	public String searchResultImageUrl;
	public String searchResultName;
	
	public void updateFromJSONObject(JSONObject jsonObject) {
		super.updateFromJSONObject(jsonObject);
		
		searchResultImageUrl = jsonObject.optString("ImageURL");
		searchResultName = jsonObject.optString("Name");
	}
}
