/*
 * Keeps an item's text per language, keyed by language id, and returns the entry for the service's
 * current language. The constructor reads each array element into a VHLanguageContent. A null
 * array gives an empty map, and a later entry with the same LanguageId replaces an earlier one.
 * The getters return "" when no entry matches the current language.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHLanguageService;

import java.util.HashMap;

import org.json.JSONArray;

public class VHMultilingualContent {
    public HashMap<String, VHLanguageContent> contents = new HashMap<String, VHLanguageContent>();

    public VHMultilingualContent(JSONArray array) {
    	
        for (int i = 0; array != null && i < array.length(); i++) {
            VHLanguageContent content = new VHLanguageContent();
            // Each element must be a JSON object, since optJSONObject gives null otherwise and the
            // update then fails.
            content.updateFromJSONObject(array.optJSONObject(i));
            contents.put(content.identifier, content);
        }
    }

	/**
	 * A current language must be set, or reading its id throws. Entries are matched on the
	 * language's id field against each entry's LanguageId.
	 */
	private VHLanguageContent contentForCurrentLanguage() {
        VHLanguage currentLanguage = VHLanguageService.getInstance().getCurrentLanguage();
        String currentLanguageId = currentLanguage.id;
        return contents.get(currentLanguageId);
    }

    public String getName() {
        VHLanguageContent contentForCurrentLanguage = this.contentForCurrentLanguage();
        return contentForCurrentLanguage == null ? "" : contentForCurrentLanguage.name;
    }

    public String getLongDescription() {
        VHLanguageContent contentForCurrentLanguage = this.contentForCurrentLanguage();
        return contentForCurrentLanguage == null ? "" : contentForCurrentLanguage.longDescription;
    }

    public String getShortDescription() {
        VHLanguageContent contentForCurrentLanguage = this.contentForCurrentLanguage();
        return contentForCurrentLanguage == null ? "" : contentForCurrentLanguage.shortDescription;
    }
}
