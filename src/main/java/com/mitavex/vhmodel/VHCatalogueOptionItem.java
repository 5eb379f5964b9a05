/*
 * One choice within an option, read from JSON. It carries a price in cents and a display price
 * string that is computed once, when the item is read. The copy constructor copies every field but
 * shares images and content with the source.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHCurrencyService;

import org.json.JSONObject;

public class VHCatalogueOptionItem extends VHGenericContent {

	public String optionValue;
	public String text;
	public Boolean isRequired;
	public int amountInCents;
	public String stringForLocalCurrency;
	public Boolean isSelected;

	public VHCatalogueOptionItem(VHCatalogueOptionItem optionItem) {
		super();

		this.id = optionItem.id;
		this.images  = optionItem.images;
		this.uri  = optionItem.uri;
		this.content = optionItem.content;

		this.isRequired = optionItem.isRequired;
		this.amountInCents = optionItem.amountInCents;
		this.stringForLocalCurrency = optionItem.stringForLocalCurrency;
		this.isSelected = optionItem.isSelected;
		this.text = optionItem.text;
		this.optionValue = optionItem.optionValue;
	}

	public VHCatalogueOptionItem() {
	}

	@Override
	public void updateFromJSONObject(JSONObject json) {
		super.updateFromJSONObject(json);

		this.amountInCents = json.optInt("AmountInCents");
		this.isSelected = json.optBoolean("IsSelected");
		this.isRequired = json.optBoolean("IsRequired");
		this.text = json.optString("Text");

		// A zero amount gives an empty price string instead of a formatted zero.
		if (this.amountInCents == 0) {
			this.stringForLocalCurrency = "";
		} else {
			this.stringForLocalCurrency = VHCurrencyService.getPriceString(this.amountInCents);
		}
	}

}
