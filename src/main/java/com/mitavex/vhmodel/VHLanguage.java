/*
 * A language offered by the hotel, read from one JSON entry together with the shared content
 * fields.
 */
package com.mitavex.vhmodel;

import org.json.JSONObject;

public class VHLanguage extends VHGenericContent {
	public boolean isRTL = false;
	public String identifier;
	public String code;
	public String name;
	public String welcomeMessage;

	/**
	 * Leaves every field null and isRTL false.
	 */
	public VHLanguage() {}
	
	public VHLanguage(final JSONObject jsonObject) {
		super.updateFromJSONObject(jsonObject);

		this.identifier = jsonObject.optString("Id");
		this.code = jsonObject.optString("Code");
		this.name = jsonObject.optString("Name");
		this.welcomeMessage =jsonObject.optString("WelcomeMessage");
		// A missing IsRTL gives false.
		isRTL = jsonObject.optBoolean("IsRTL");
	}
}
