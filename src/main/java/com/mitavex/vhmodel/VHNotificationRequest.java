/*
 * Parses a service request notification from JSON and turns its status into a title suffix, a
 * description and an icon. updateFromJSONObject sets the status and type enums, the fee, the
 * multilingual title and the item and option lists, and copies the title's name into title last.
 * The string and image methods then switch on orderStatus, looking up localized text through the
 * language service.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.VHCurrencyService;
import com.mitavex.vhservice.VHLanguageService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VHNotificationRequest  {
	public String comments;
    public VHNotificationRequestStatus orderStatus;
    public VHNotificationOrderType orderType;
    public VHMultilingualContent titleContent;
    /**
     * This list and orderOptions only grow; they are not cleared when updateFromJSONObject runs
     * again.
     */
    public ArrayList<VHNotificationOrderItem> notificationOrderItems = new ArrayList<VHNotificationOrderItem>();
    public ArrayList<VHCatalogueOption> orderOptions = new ArrayList<VHCatalogueOption>();
    /**
     * Filled from the CatalogFee key; 0 when that key is absent.
     */
    public int deliveryFee;
    public String title;
	
	public void updateFromJSONObject(JSONObject jsonObject) {
		comments = jsonObject.optString("Comments");
               
        // Any code outside 1 to 5, a missing value included, leaves orderStatus null.
        orderStatus = VHNotificationRequestStatus.fromInt(jsonObject.optInt("OrderStatus"));
        orderType =  VHNotificationOrderType.fromInt(jsonObject.optInt("OrderType"));
        deliveryFee = jsonObject.optInt("CatalogFee");
        
		// Built from the Title array, which may be absent; its name feeds title at the end of this
		// method.
		titleContent = new VHMultilingualContent(jsonObject.optJSONArray("Title"));
        
        JSONArray orderItemsArray = jsonObject.optJSONArray("OrderItems");
        
        if (orderItemsArray != null) {
        	for (int i=0;i<orderItemsArray.length();i++) {
        		VHNotificationOrderItem orderItem = new VHNotificationOrderItem();
        		orderItem.updateFromJSONObject(orderItemsArray.optJSONObject(i));
        		notificationOrderItems.add(orderItem);
        	}
        }
        
        JSONArray orderOptionsArray = jsonObject.optJSONArray("OrderOptions");
        
        if (orderOptionsArray != null) {
        	for (int i=0;i<orderOptionsArray.length();i++) {
        		VHCatalogueOption orderOption = new VHCatalogueOption();
        		orderOption.updateFromJSONObject(orderOptionsArray.optJSONObject(i));
        		orderOptions.add(orderOption);
        	}
        }
		
		// Runs after titleContent is built, so title reflects this payload's Title array.
		title = titleContent.getName();
	}
	
	public String stringForDeliveryFee() {
		
		String deliveryFeeString = null;
		
		// A fee of 0 or less gives null rather than a price string, so callers can tell that no
		// fee applies; a fee of 250, for example, is formatted by getPriceString(250).
		if (deliveryFee > 0) {
			deliveryFeeString = VHCurrencyService.getPriceString(deliveryFee);
		}
		
		return deliveryFeeString;
	}
	
	public String titleForNotification() {
		// With no status the result ends in " - "; for a title "Dinner" and a pending order it is
		// "Dinner - " followed by the localized BOOKING_STATUS_PENDING text.
		return title+" - "+stringForNotificationStatus();
	}
	
	public String stringForNotificationStatus() {
		
		String statusString;
		
		// A missing or unknown status (null) reads as none.
		if (orderStatus == null) {
			return "";
		}
		switch (orderStatus) {
			case VHNotificationRequestStatusPending:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_PENDING");
			break;
			case VHNotificationRequestStatusConfirmed:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_CONFIRMED");
			break;
			case VHNotificationRequestStatusDeclined:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_DECLINED");
			break;
			case VHNotificationRequestStatusCancelled:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_DECLINED");
			break;
			// Reached by CustomerPresent, which has no case here.
			default:
				statusString = "";
		}
		
		return statusString;
	}
	
	public String stringForDescriptionStatus() {
		
		String statusString;
		
		if (orderStatus == null) {
			return "";
		}
		switch (orderStatus) {
			case VHNotificationRequestStatusPending:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_ORDER_PENDING_INSTRUCTIONS");
			break;
			case VHNotificationRequestStatusConfirmed:
				// A confirmed request shows the comments text from the payload instead of a
				// localized string.
				statusString = comments;
			break;
			case VHNotificationRequestStatusDeclined:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_DECLINED");
			break;
			case VHNotificationRequestStatusCancelled:
				statusString = VHLanguageService.getInstance().stringForKey("BOOKING_STATUS_DECLINED");
			break;
			default:
				statusString = "";
		}
		
		return statusString;
	}
	
	/**
	 * Every status has an icon; the default -1 would be no drawable id. No status gives 0, no icon.
	 */
	public int imageForNotification() {
		
		int imageId;
		
		if (orderStatus == null) {
			return 0;
		}
		switch (orderStatus) {
			case VHNotificationRequestStatusPending:
				imageId = R.drawable.icon_request_pending;
			break;
			case VHNotificationRequestStatusConfirmed:
				imageId = R.drawable.icon_request_approved;
			break;
			case VHNotificationRequestStatusDeclined:
				imageId = R.drawable.icon_request_denied;
			break;
			case VHNotificationRequestStatusCancelled:
				imageId =  R.drawable.icon_request_deleted;
			break;
			case VHNotificationRequestStatusCustomerPresent:
				imageId = R.drawable.icon_request_present;
			break;
			default:
				imageId = -1;
		}
		
		return imageId;
	}
}
