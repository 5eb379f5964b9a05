/*
 * Catalogue product read from JSON. It includes its options, an optional nested catalogue taken
 * from CatalogueURI, and a navigable item built when TargetURI is non-empty. The copy constructor
 * copies each option deeply through VHCatalogueOption's copy constructor, while the catalogue,
 * content, images, directions and navigable item stay shared references. getActionName falls back
 * to a localized add-to-basket string when no action name is set, and getStringForLocalCurrency
 * formats the price on every call.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHLanguageService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHCatalogueProduct extends VHGenericContent {

	public VHCatalogue catalogue;
	public int amountInCents;
	public Boolean isRequired = false;

	/**
	 * Defaults to false, and neither updateFromJSONObject nor the copy constructor sets it.
	 */
	public Boolean isEditingFromCart = false;
	public ArrayList<VHCatalogueOption> options = new ArrayList<VHCatalogueOption>();

	private VHMultilingualContent actionContent;
	public Boolean actionEnabled;
	public Boolean catalogFeeApplicable;
	public String actionUrlString;
	public VHGenericNavigableItem navigableActionItem;
	/**
	 * Only the copy constructor assigns this; updateFromJSONObject leaves it unchanged.
	 */
	public VHDirectionsData directionsData;

	public VHCatalogueProduct() {
	}

	public VHCatalogueProduct(VHCatalogueProduct product) {
		super();

		this.id = product.id;
		this.images = product.images;
		this.uri = product.uri;
		this.content = product.content;
		this.catalogue = product.catalogue;
		this.amountInCents = product.amountInCents;
		this.isRequired = product.isRequired;
		this.directionsData = product.directionsData;

		this.options = new ArrayList<VHCatalogueOption>();
		for (VHCatalogueOption option : product.options) {
			this.options.add(new VHCatalogueOption(option));
		}

		this.actionContent = product.actionContent;
		this.actionEnabled = product.actionEnabled;
		this.catalogFeeApplicable = product.catalogFeeApplicable;
		this.actionUrlString = product.actionUrlString;
		this.navigableActionItem = product.navigableActionItem;
	}

	@Override
	public void updateFromJSONObject(JSONObject json) {
		super.updateFromJSONObject(json);

		this.actionContent = new VHMultilingualContent(json.optJSONArray("ActionName"));
		this.actionEnabled = json.optBoolean("ActionEnabled");
		this.catalogFeeApplicable = json.optBoolean("FeeApplicable");
		this.amountInCents = json.optInt("AmountInCents");
		this.isRequired = json.optBoolean("IsRequired");

		JSONArray optionsJSON = json.optJSONArray("Options");
		// Options are appended, so repeated updates on the same instance accumulate them.
		for (int i = 0; optionsJSON != null && i < optionsJSON.length(); i++) {
			VHCatalogueOption option = new VHCatalogueOption();
			option.updateFromJSONObject(optionsJSON.optJSONObject(i));
			options.add(option);
		}

		JSONObject catalogueJSONObject = json.optJSONObject("CatalogueURI");
		if (catalogueJSONObject != null) {
			catalogue = new VHCatalogue();
			catalogue.updateFromJSONObject(catalogueJSONObject);
		}

		this.actionUrlString = json.optString("TargetURI");
		// The navigable item is parsed from the whole product JSON, not from a sub-object.
		if (this.actionUrlString != null && this.actionUrlString.length() > 0) {
			this.navigableActionItem = new VHGenericNavigableItem();
			this.navigableActionItem.updateFromJSONObject(json);
		}
	}

	public String getActionName(){
		String actionName = actionContent.getName();
		String name = "";
		// An empty action name selects the localized BOOKING_ADD_TO_BASKET string.
		if (actionName.length() == 0) {
			name = VHLanguageService.getInstance().stringForKey("BOOKING_ADD_TO_BASKET");
		} else {
			name = actionName;
		}
		return name;
	}

	public String getStringForLocalCurrency() {
		// Follows the same zero rule as the option item price: 0 cents gives an empty string.
		if (this.amountInCents == 0) {
			return "";
		}else{
			return VHCurrencyService.getPriceString(this.amountInCents);
		}
	}
}
