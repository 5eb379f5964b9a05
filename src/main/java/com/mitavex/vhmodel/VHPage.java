/*
 * Builds a page from JSON in its constructor. The parent first fills the shared content fields,
 * and then the name, key and description are read. A navigable action item is made from the same
 * JSON object only when TargetURI is non-empty; otherwise it stays null.
 */
package com.mitavex.vhmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class VHPage  extends VHGenericContent {
	
	public String pageName;
	public String pageKey;
	public String pageDescription;
	public VHGenericNavigableItem navigableActionItem;
	
	public VHPage(JSONObject pageObject) throws JSONException {
		super.updateFromJSONObject(pageObject);
		
		pageName = pageObject.optString("Name");
		pageKey = pageObject.optString("PageKey");
		pageDescription = pageObject.optString("PageDescription");
		String targetURI = pageObject.optString("TargetURI");
		
		if (targetURI.length()>0){
			navigableActionItem = new VHGenericNavigableItem();
			navigableActionItem.updateFromJSONObject(pageObject);
		}else
			navigableActionItem = null;
	}
}
