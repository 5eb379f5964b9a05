/*
 * Configurable option on a catalogue product, read from JSON. It holds a selection type, text, a
 * required flag, numeric bounds and stepper settings, a list of option items, and read-only
 * descriptions keyed by language identifier. The copy constructor gives each copy its own item
 * list of copied items, while images, content and the read-only map stay shared with the source.
 * getReadOnlyContentShortDescription looks up the current language in that map.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHDateService;
import com.mitavex.vhservice.VHLanguageService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHCatalogueOption extends VHGenericContent {
	public VHSelectionType optionType;
	public String optionValue;
	public String text;
	public String specialInstructions;
	public Date dateTimeStamp;
	public ArrayList<VHCatalogueOptionItem> optionItems;

	public String readOnlyContentShortDescription;

	public HashMap<String, VHLanguageContent> readOnlyContents;

	public Boolean isRequired = false;
	public int minValue;
	public int maxValue;
	public int stepperValue;
	public boolean stepperValueAppliesToTotal;

	/**
	 * Starts text and value as empty strings, so a new option has non-null strings before any
	 * update.
	 */
	public VHCatalogueOption() {
		text = "";
		optionValue = "";
	}

	public VHCatalogueOption(VHCatalogueOption option) {
		super();

		this.id = option.id;
		this.images = option.images;
		this.uri = option.uri;
		this.content = option.content;

		this.optionValue = option.optionValue;
		this.optionType = option.optionType;
		this.text = option.text;
		this.dateTimeStamp = option.dateTimeStamp;
		this.specialInstructions = option.specialInstructions;
		this.readOnlyContentShortDescription = option.readOnlyContentShortDescription;
		this.optionItems = new ArrayList<VHCatalogueOptionItem>();
		// Items are copied one by one, so changing a selection in the copy leaves the source
		// untouched. The source must already have optionItems set, which updateFromJSONObject
		// does.
		for (VHCatalogueOptionItem optionItem : option.optionItems) {
			this.optionItems.add(new VHCatalogueOptionItem(optionItem));
		}
		this.readOnlyContents = option.readOnlyContents;
		this.isRequired = option.isRequired;
		this.minValue = option.minValue;
		this.maxValue = option.maxValue;
		this.stepperValue = option.stepperValue;
		this.stepperValueAppliesToTotal = option.stepperValueAppliesToTotal;
	}

	@Override
	public void updateFromJSONObject(JSONObject json) {

		int optionTypeInt = json.optInt("Type");
		// Type is used as an enum index. A missing key reads as 0, the first constant, and any
		// value at or above values().length becomes NONE.
		if (optionTypeInt < VHSelectionType.values().length) {
			this.optionType = VHSelectionType.values()[optionTypeInt];
		} else {
			this.optionType = VHSelectionType.VHSelectionTypeNONE;
		}
		this.dateTimeStamp = VHDateService.getDateFromJsonString(json.optString("DateTimeStamp"));
		this.isRequired = json.optBoolean("IsRequired");
		this.text = json.optString("Text");
		this.specialInstructions = json.optString("SpecialInstructions");

		this.readOnlyContents = new HashMap<String, VHLanguageContent>();

		JSONArray readOnlyContentsJSON = json.optJSONArray("ReadOnlyContents");
		for (int i = 0; readOnlyContentsJSON != null && i < readOnlyContentsJSON.length(); i++) {
			VHLanguageContent readOnlyContent = new VHLanguageContent();
			JSONObject readOnlyContentJSONObject = readOnlyContentsJSON.optJSONObject(i);

			readOnlyContent.updateFromJSONObject(readOnlyContentJSONObject);
			// Entries that share an identifier overwrite earlier ones, so the last one in the
			// array wins.
			this.readOnlyContents.put(readOnlyContent.identifier, readOnlyContent);
		}

		this.optionItems = new ArrayList<VHCatalogueOptionItem>();

		JSONArray optionItemsJSON = json.optJSONArray("OptionItems");
		for (int i = 0; optionItemsJSON != null && i < optionItemsJSON.length(); i++) {
			VHCatalogueOptionItem optionItem = new VHCatalogueOptionItem();
			JSONObject optionItemJSONObject = optionItemsJSON.optJSONObject(i);
			optionItem.updateFromJSONObject(optionItemJSONObject);
			this.optionItems.add(optionItem);
		}

		// A missing key, as on a plain choice list, reads as 0.
		this.minValue = json.optInt("MinValue");
		this.maxValue = json.optInt("MaxValue");
		this.stepperValue = json.optInt("StepperValue");
		// The value is read as a string and then parsed, so only the text "true", in any letter
		// case, gives true.
		this.stepperValueAppliesToTotal = Boolean.parseBoolean(json.optString("StepperValueAppliesToTotal"));

		super.updateFromJSONObject(json);
	}

	private VHLanguageContent getReadOnlyContentForCurrentLanguage() {

		// The lookup uses the current language id, so a language with no entry returns null and
		// the caller falls back to empty text.
		String currentLanguageId = VHLanguageService.getInstance().getCurrentLanguage().id;
		return this.readOnlyContents.get(currentLanguageId);
	}

	public String getReadOnlyContentShortDescription() {
		VHLanguageContent readOnlyContent = getReadOnlyContentForCurrentLanguage();
		return readOnlyContent != null ? readOnlyContent.shortDescription : "";
	}

}
