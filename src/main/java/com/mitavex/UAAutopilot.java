/*
 * Starts the Urban Airship push SDK with an app key and secret kept in the "UrbanAirship" shared
 * preferences, and copies that pair into VHService's static fields on each read. initUrbanAirship
 * takes off only when VHService has push enabled, both values are non-empty, and Airship is not
 * already flying with the same pair. During takeoff the SDK calls createAirshipConfigOptions and
 * then onAirshipReady. onAirshipReady sets up notifications only once the hotel theme is loaded
 * (isDataAvailable); until then it polls on the static handler, sharing VHService's isUpdating
 * flag so that only one definition fetch runs at a time.
 */
package com.mitavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.mitavex.vhactivity.R;
import com.mitavex.vhactivity.SourceSelection;
import com.mitavex.vhactivity.VHApplication;
import com.mitavex.vhservice.Block;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHService;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class UAAutopilot extends Autopilot {

	/**
	 * Built when the class loads, so it posts to the looper of that thread; the polling runnables
	 * in loadInitConfigurations run there.
	 */
	public static Handler handler = new Handler();
	
	/**
	 * Missing preferences give null for both values, so the overload below logs an abort and does
	 * nothing.
	 */
	public static void initUrbanAirship(){
		SharedPreferences preferences = VHApplication.getInstance().getSharedPreferences("UrbanAirship", Context.MODE_PRIVATE);
		VHService.productionAppKey = preferences.getString("productionAppKey", null);
		VHService.productionAppSecret = preferences.getString("productionAppSecret", null);
		
		initUrbanAirship(VHService.productionAppKey, VHService.productionAppSecret);
	}
	
	public static void initUrbanAirship(String productionAppKey, String productionAppSecret){
		VHService.log("Initializing UrbanAirship {" + productionAppKey + "}");
		
		// With push disabled only the log line above is written; credentials are not even checked.
		if(VHService.getInstance().pushEnabled){
			// A null or empty key or secret stops takeoff here.
			if (productionAppKey == null || productionAppSecret == null ||productionAppKey.length() <= 0 || productionAppSecret.length() <= 0){
				VHService.logE("UrbanAirship initialization aborted  {IllegalArgument}", null);
				return;
			}
			
			// A running instance is kept only when both key and secret match; any difference in
			// either falls through to a new takeoff.
			if (UAirship.isFlying() && UAirship.shared() != null && UAirship.shared().getAirshipConfigOptions() != null &&
					UAirship.shared().getAirshipConfigOptions().getAppKey().equals(productionAppKey)
					&& UAirship.shared().getAirshipConfigOptions().getAppSecret().equals(productionAppSecret)){
				VHService.logE("UrbanAirship: service is already running", null);
			} else {
				try {
					// A misconfigured SDK throws IllegalArgumentException here, which is logged
					// instead of crashing the caller.
					UAAutopilot.automaticTakeOff(VHApplication.getInstance());
				} catch (IllegalArgumentException e) {
					VHService.logE("UrbanAirship: NOT properly set up in Androidmanifest.xml and assets/airshipconfig.xml", e);
				}
			}
		}
	}
	
	/**
	 * True only when the current theme's accent color differs from -1; a missing service,
	 * definition or theme throws, and the catch turns that into false.
	 */
	public static boolean isDataAvailable(){
		try {
			if(VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor != -1){
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
		}
		
		return false;
	}
	
	/**
	 * Rereads the preferences because the SDK can call this without going through
	 * initUrbanAirship. The key and secret override the bundled defaults, analytics is switched
	 * off, and production mode is the inverse of R.bool.inDev.
	 */
	@Override
	public AirshipConfigOptions createAirshipConfigOptions(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("UrbanAirship", Context.MODE_PRIVATE);
		VHService.productionAppKey = preferences.getString("productionAppKey", null);
		VHService.productionAppSecret = preferences.getString("productionAppSecret", null);
		
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
		options.productionAppKey = VHService.productionAppKey;
		options.productionAppSecret = VHService.productionAppSecret;
		options.analyticsEnabled = false;
		options.inProduction = !context.getResources().getBoolean(R.bool.inDev);
		
		return options;
	}
	
	@Override
	public void onAirshipReady(UAirship airship) {
		
		// Without theme data the notification color is unknown, so setup is deferred to the
		// polling loop, which calls back into this method.
		if(!isDataAvailable()){
			 loadInitConfigurations();
		} else {
			
			DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(VHApplication.getContext());
			notificationFactory.setSmallIconId(R.drawable.group_push_exclamation);
			notificationFactory.setLargeIcon(R.drawable.ic_launcher);
			// The accent color checked in isDataAvailable tints every notification.
			notificationFactory.setColor(VHService.getInstance().hotelDefinition.currentTheme.primaryAccentColor);
			
			// Push and user notifications are both switched on, while vibration and sound are
			// switched off for all pushes.
			airship.getPushManager().setPushEnabled(true);
			airship.getPushManager().setUserNotificationsEnabled(true);
			airship.getPushManager().setNotificationFactory(notificationFactory);
			airship.getPushManager().setVibrateEnabled(false);
			airship.getPushManager().setSoundEnabled(false);
		}
	}
	
	// Polls until the hotel definition is loaded, fetching it if no update is running.
	private void loadInitConfigurations(){
		// Polls every 500 ms. Once a fetch starts, this runnable is not reposted; success re-enters
		// through onAirshipReady (the Airship already flies, so initUrbanAirship would stop), and a
		// failure starts the polling again.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(isDataAvailable()){
					onAirshipReady(UAirship.shared());
				} else {
					// isUpdating is shared with other VHService updates; if one is running, this
					// runnable only reposts itself after 500 ms.
					if(!VHService.getInstance().isUpdating){
						VHService.getInstance().isUpdating = true;
						SourceSelection.getHotelSettingsFromDefUrl(LocalConfiguration.getDefinitionURL(), 
								new Block() {
									@Override
									public void successBlock(Object data) {
										// The flag is cleared before re-entry, so a later poll or
										// update can start a fetch again.
										VHService.getInstance().isUpdating = false;
										onAirshipReady(UAirship.shared());
									}
									
									@Override
									public void failureBlock(Object data) {
										VHService.getInstance().isUpdating = false;
										loadInitConfigurations();
									}});

					}else{
						handler.postDelayed(this, 500);
					}
				}
			}
		}, 500);
	}
}
