/*
 * Parses the user's profile from JSON and pushes the menu timeout into the service singleton. When
 * the push notification key or secret changes, it stores both in shared preferences and restarts
 * the push client. The comparison and device checks read the parsed fields, so they expect
 * updateFromJSONObject to have run first.
 */
package com.mitavex.vhmodel;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitavex.UAAutopilot;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.VHService;

import org.json.JSONObject;

public class VHUser {

	public String contactName;
	public String roomId;
	public boolean initialised;
    public boolean loginEnabled;
    public boolean userNavEnabled;
	
	public long menuTimeOutInSeconds;
	
	public final int VHCheckInStatusPreArrival = 1;
	public final int VHCheckInStatusPostArrival = 2;
	
	private final int VHClientTypeHotel = 1;
	private final int VHClientTypeGuest = 2;
	
	
	public int checkInStatus;
	int clientType;
	
	public void updateFromJSONObject(JSONObject jsonObject) {
		
		// mask the push service secret before logging the payload
		String loggedJson = jsonObject.toString();
		String loggedSecret = jsonObject.optString("PushNotificationServiceSecret");
		// JSONObject.quote yields the value in the same quoted, escaped form that toString writes,
		// so replace finds it; any other value equal to the secret is masked too.
		if (loggedJson != null && loggedSecret.length() > 0) {
			loggedJson = loggedJson.replace(JSONObject.quote(loggedSecret), "\"***\"");
		}
		VHService.log("user json="+loggedJson);
				
		contactName = jsonObject.optString("ContactName");
		roomId = jsonObject.optString("RoomId");
		initialised = jsonObject.optBoolean("Initialised");
		
		checkInStatus = jsonObject.optInt("CheckInType");
		clientType 	  = jsonObject.optInt("ClientType");
		
		menuTimeOutInSeconds = jsonObject.optLong("MenuTimeoutInSeconds"); //default value 0
		// Copies the timeout onto the shared service instance on every update, overwriting any
		// earlier value.
		VHService.getInstance().menuTimeOutInSeconds = menuTimeOutInSeconds;
        // LoginEnabled and UserNavEnabled default to true when absent, unlike Initialised, which
        // defaults to false.
        loginEnabled = jsonObject.optBoolean("LoginEnabled", true);

        userNavEnabled = jsonObject.optBoolean("UserNavEnabled", true);
		
		String tmpProductionAppKey = jsonObject.optString("PushNotificationServiceKey");
		String tmpProductionAppSecret = jsonObject.optString("PushNotificationServiceSecret");
		
		
		
		// Runs on first load, while the statics are still null, or when either value differs; an
		// unchanged pair skips the preference write and the push client restart.
		if (VHService.productionAppKey==null || VHService.productionAppSecret==null ||
			!VHService.productionAppKey.equals(tmpProductionAppKey) ||
			!VHService.productionAppSecret.equals(tmpProductionAppSecret)
			
			) {
			
			VHService.productionAppKey = tmpProductionAppKey;
			VHService.productionAppSecret = tmpProductionAppSecret;
			
			SharedPreferences settings = VHApplication.getInstance().getSharedPreferences("UrbanAirship", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("productionAppKey", VHService.productionAppKey);
			editor.putString("productionAppSecret", VHService.productionAppSecret);
			
			editor.commit();
			
			UAAutopilot.initUrbanAirship(VHService.productionAppKey, VHService.productionAppSecret);
		}
	}
	
	public String toString() {
		return "contactName: "+contactName + " RoomID:"+roomId + " initialized:"+ initialised+ " checkInStatus: "+checkInStatus+" clientType: "+ clientType;
	}
	
	/**
	 * Matches on name, room and check-in status, the first two ignoring case; clientType is not
	 * compared.
	 */
	public boolean isSameAs(VHUser user) {
		return contactName.equalsIgnoreCase(user.contactName) &&
				   roomId.equalsIgnoreCase(user.roomId) &&
				   initialised == user.initialised && 
				   checkInStatus == user.checkInStatus;
	}
	
	
	public boolean isGuestUser() {
		// An empty contact name, which optString gives when ContactName is missing, marks a guest.
		return contactName.length() == 0;
	}
	
	public boolean isHotelRoomDevice() {
		
		VHService.log("CHECKIN STATUS::: "+checkInStatus);
		VHService.log("CLIENT TYPE::: "+clientType);
		
		if (clientType == VHClientTypeHotel) 
			return true;
		else 
			return false;

	}
	
}
