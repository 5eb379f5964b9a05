/*
 * Contract for models that fill their own fields from a JSONObject.
 */
package com.mitavex.vhmodel;

import org.json.JSONException;
import org.json.JSONObject;

public interface VHDeserializable {

	public void updateFromJSONObject(JSONObject json) throws JSONException;
	
}
