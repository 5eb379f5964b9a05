package com.mitavex.vhmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHViewMyBill  {
	public int billTotal;
	public ArrayList<VHBillLineItem> billLineItems = new ArrayList<VHBillLineItem>();
	
	/**
	 * "Items" must be present. The lines and billTotal are reset, then filled and summed as an int
	 * over this payload's line amounts.
	 */
	public void updateFromJSONObject(JSONObject jsonObject) {	
		JSONArray billLineItemsArray = jsonObject.optJSONArray("Items");
		
		billTotal=0;
		billLineItems.clear();
		
		for (int i=0;i<billLineItemsArray.length();i++){
			VHBillLineItem lineItem = new VHBillLineItem();
			lineItem.updateFromJSONObject(billLineItemsArray.optJSONObject(i));
			billLineItems.add(lineItem);
			billTotal += lineItem.amount;
		}
	}
}
