/*
 * Holds the name and the short and long descriptions of an item in one language, keyed by
 * LanguageId; missing keys give empty strings, not null.
 */
package com.mitavex.vhmodel;

import org.json.JSONObject;

public class VHLanguageContent {
    public String identifier;
    public String longDescription;
    public String shortDescription;
    public String name;

    public void updateFromJSONObject(JSONObject object) {
        identifier = object.optString("LanguageId");
        longDescription = object.optString("LongDescription");
        shortDescription = object.optString("ShortDescription");
        name = object.optString("Name");
    }
}
