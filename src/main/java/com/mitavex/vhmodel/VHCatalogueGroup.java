/*
 * Catalogue group read from JSON. The common content fields come through the superclass, then each
 * entry of the Products array is parsed into a VHCatalogueProduct and appended in array order.
 */
package com.mitavex.vhmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHCatalogueGroup extends VHGenericContent {

	public ArrayList<VHCatalogueProduct> products = new ArrayList<VHCatalogueProduct>();

	@Override
	public void updateFromJSONObject(JSONObject json) {
		super.updateFromJSONObject(json);

		JSONArray productsJSON = json.optJSONArray("Products");
		// A missing Products array leaves the list empty.
		for (int i = 0; productsJSON != null && i < productsJSON.length(); i++) {
			VHCatalogueProduct product = new VHCatalogueProduct();
			JSONObject productJSONObject = productsJSON.optJSONObject(i);
			product.updateFromJSONObject(productJSONObject);
			products.add(product);
		}

	}

}
