/*
 * Plain holder for one language's name and descriptions. The fields are read from JSON keys or,
 * with the no-argument constructor, left as empty strings so that no field is null.
 */
package com.mitavex.vhmodel;

import org.json.JSONObject;

public class VHContent {

    public String longDescription;
    public String shortDescription;
    public String name;
    public String languageID;

    public VHContent(JSONObject jsonObject) {
        name = jsonObject.optString("Name");
        languageID = jsonObject.optString("LanguageId");
        longDescription = jsonObject.optString("LongDescription");
        shortDescription = jsonObject.optString("ShortDescription");

    }

    public VHContent() {
        name = "";
        languageID = "";
        longDescription = "";
        shortDescription = "";
    }
}
