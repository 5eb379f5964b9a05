/*
 * Extends generic content with an order line's amount in cents and its chosen options, read from
 * JSON after the parent fills the shared fields.
 */
package com.mitavex.vhmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHNotificationOrderItem extends VHGenericContent {
	public int amountInCents;
	public ArrayList<VHCatalogueOption> options = new ArrayList<VHCatalogueOption>(); 
	
	public void updateFromJSONObject(JSONObject jsonObject) {
		super.updateFromJSONObject(jsonObject);
		amountInCents = jsonObject.optInt("AmountInCents");
		
		JSONArray optionsArray = jsonObject.optJSONArray("Options");
		
		if (optionsArray!=null) {
			// Options are appended without clearing, and each entry is handed to VHCatalogueOption
			// as optJSONObject returns it.
			for (int i=0;i<optionsArray.length();i++){
				VHCatalogueOption option = new VHCatalogueOption();
				option.updateFromJSONObject(optionsArray.optJSONObject(i));
				options.add(option);
			}
		}
	}
}
