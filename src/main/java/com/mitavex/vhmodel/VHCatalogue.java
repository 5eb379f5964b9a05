/*
 * Catalogue model filled from JSON. The shared id, contents and images come from VHGenericContent,
 * then the flags, price in cents, products layout, and the nested option and group lists are read.
 * Options and groups are appended rather than replaced, so a second updateFromJSONObject call on
 * the same instance duplicates them. getActionName and getNotificationTitleName depend on content
 * that is set only during an update.
 */
package com.mitavex.vhmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHCatalogue extends VHGenericContent {

	private VHMultilingualContent actionContent;
	private VHMultilingualContent notificationTitle;
	public Boolean cartEnabled;

	public Boolean splashPageEnabled;
	/**
	 * Starts true, and updateFromJSONObject never changes it.
	 */
	public Boolean splashFirstTime = true;
	public Boolean confirmationEnabled;
	public int amountInCents;

	public ArrayList<VHCatalogueOption> options = new ArrayList<VHCatalogueOption>();
	public ArrayList<VHCatalogueGroup> groups = new ArrayList<VHCatalogueGroup>();
	public VHProductsLayout productsLayout;

	@Override
	public void updateFromJSONObject(JSONObject json) {
		super.updateFromJSONObject(json);

		actionContent = new VHMultilingualContent(json.optJSONArray("ActionName"));
		notificationTitle = new VHMultilingualContent(json.optJSONArray("NotificationTitle"));
		cartEnabled = json.optBoolean("CartEnabled");
		splashPageEnabled = json.optBoolean("SplashPageEnabled");
		amountInCents = json.optInt("AmountInCents");
		// The number is used directly as an enum index. A value outside 0..values().length-1
		// falls back to None.
		int layout = json.optInt("ProductsLayout");
		productsLayout = layout >= 0 && layout < VHProductsLayout.values().length ? VHProductsLayout.values()[layout] : VHProductsLayout.VHProductsLayoutNone;
		// Unlike the other flags, a missing key here defaults to true.
		confirmationEnabled = json.optBoolean("ConfirmationEnabled", true);

		JSONArray optionsJSON = json.optJSONArray("Options");
		// A missing Options array leaves the list empty.
		for (int i = 0; optionsJSON != null && i < optionsJSON.length(); i++) {
			VHCatalogueOption option = new VHCatalogueOption();
			option.updateFromJSONObject(optionsJSON.optJSONObject(i));
			options.add(option);
		}

		JSONArray groupsJSON = json.optJSONArray("Groups");
		for (int i = 0; groupsJSON != null && i < groupsJSON.length(); i++) {
			VHCatalogueGroup group = new VHCatalogueGroup();
			group.updateFromJSONObject(groupsJSON.optJSONObject(i));
			groups.add(group);
		}
	}

	/**
	 * Needs a prior updateFromJSONObject call, because that is the only place actionContent is
	 * set.
	 */
	public String getActionName(){
		return actionContent.getName();
	}

	public String getNotificationTitleName(){
		return notificationTitle.getName();
	}
}
