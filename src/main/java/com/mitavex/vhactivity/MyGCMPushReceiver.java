/*
 * Receives push broadcasts and hands them to the UrbanAirship GCM receiver only when the app key
 * and secret, reloaded from the "UrbanAirship" preferences on every broadcast, are both non-empty.
 */
package com.mitavex.vhactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mitavex.vhservice.VHService;
import com.urbanairship.push.GCMPushReceiver;

//
// Push receiver that loads the stored UrbanAirship credentials first
// and prevents a crash when they are missing or invalid
//
public class MyGCMPushReceiver extends GCMPushReceiver {

	 @Override
	  public void onReceive(Context context, Intent intent) {
		 
		 VHService.log("received some shitt" + intent.getAction());
		 
		 SharedPreferences settings = VHApplication.getInstance().getSharedPreferences("UrbanAirship", Context.MODE_PRIVATE);
		 // Overwrites the static VHService credentials on each broadcast; a missing entry becomes
		 // null.
		 VHService.productionAppKey = settings.getString("productionAppKey", null) ;
		 VHService.productionAppSecret = settings.getString("productionAppSecret", null) ;
		 
		 if (VHService.productionAppKey != null && VHService.productionAppSecret != null && VHService.productionAppKey.length()>0 && VHService.productionAppSecret.length()>0) {
			 try {
				 
				 super.onReceive(context, intent);
				 
			 } catch (NullPointerException ne){
				 // A NullPointerException thrown by the library is logged and that broadcast is
				 // dropped.
				 VHService.logE("Invalid UrbanAirship credentials (key/secret)", ne);
			 }
		 }
	  }
}
