/*
 * Application subclass that stores itself in a static field when constructed, so static helpers
 * can reach the app context. onCreate installs a crash handler and calls initialize, which sets
 * fonts, the source-selection URL, analytics and VHService settings from resources. reset wipes
 * stored preferences and service state, runs initialize again and returns to SourceSelection. The
 * class also keeps weather data in memory for screens to share, and offers helpers that register
 * crash reporting and update checks for an activity.
 */
package com.mitavex.vhactivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.androidquery.callback.BitmapAjaxCallback;
import com.mitavex.update.AutoUpdate;
import com.mitavex.vhmodel.VHForecast;
import com.mitavex.vhmodel.VHGenericNavigableItem;
import com.mitavex.vhservice.LocalConfiguration;
import com.mitavex.vhservice.VHIntentService;
import com.mitavex.vhservice.VHService;
import com.mitavex.vhservice.VHSubscriptionService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.urbanairship.UAirship;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class VHApplication extends Application {
	
	public VHApplication()
	{
		super();
		// Set in the constructor, before onCreate, so getInstance and getContext return the app
		// once the framework has created it.
		instance = this;
	}

	public static void checkForCrashes(final Activity activity, final String identifier) {
		// With an empty identifier no crash manager is registered; crashes upload automatically
		// only when the inDev resource is false.
		if (!TextUtils.isEmpty(identifier)) { // not-null Hockeyapp identifier
			CrashManager.register(activity, identifier, new CrashManagerListener() {
				@Override
				public boolean shouldAutoUploadCrashes() {
					return !activity.getResources().getBoolean(R.bool.inDev);
				}
			});
		}
	}

	public static void checkForUpdates(Activity activity, String identifier) {
		if (!TextUtils.isEmpty(identifier)) { // not-null Hockeyapp identifier
			UpdateManager.register(activity, identifier);
		}
	}

	private static void initialize() {

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/Aileron-Light.otf").setFontAttrId(R.attr.fontPath).build());
		
		String hoFlowURL = instance.getResources().getString(R.string.sourceSelectionURL);
		// The URL is applied only when it is longer than 10 characters; otherwise
		// LocalConfiguration keeps its current value.
		if (hoFlowURL != null && hoFlowURL.length() > 10) {
			LocalConfiguration.setSourceSelectionURL(hoFlowURL);
		}
		
		googleAnalytics = GoogleAnalytics.getInstance(instance);
		String googleAnalyticsTrackerId = instance.getResources().getString(R.string.ga_trackingId);
		VHService.getInstance().keywordScreen = instance.getResources().getBoolean(R.bool.keywordScreen);
		VHService.getInstance().hockeyAppIdentifier = instance.getResources().getString(R.string.hockeyAppIdentifier);
		
		// getAnalyticsTracker throws IllegalArgumentException for a tracking id of 10 characters
		// or fewer, and nothing here catches it, so it reaches onCreate or reset.
		VHService.getInstance().googleTracker = getAnalyticsTracker(googleAnalyticsTrackerId);
	}

	/**
	 * Gets a Tracker object associated with this application for collecting
	 * analytics data.
	 * trackerId - String containing the 'UA-XXXX-YY' identifier of a tracker.
	 */
	public static Tracker getAnalyticsTracker(String trackerId) {
		// Also throws when initialize has not yet set googleAnalytics.
		if (googleAnalytics ==  null || trackerId == null || trackerId.length() <= 10) {
			throw new IllegalArgumentException();
		}
		return googleAnalytics.newTracker(trackerId);
	}

	public static Context getContext() {
		return instance;
	}

	public static VHApplication getInstance() {
		return instance;
	}

	public static void reset(Activity activity) {
		// this deletes shared preferences for urban airship
		instance.getSharedPreferences("UrbanAirship", Context.MODE_PRIVATE).edit().clear().commit();
		instance.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().clear().commit();
		instance.getSharedPreferences("UserInfo" + VHService.getApplicationName(), Context.MODE_PRIVATE).edit().clear().commit();
		
		UAirship.shared().getPushManager().setPushEnabled(false);

		VHService.reset();
		VHSubscriptionService.reset();
		initialize();

		// CLEAR_TOP goes back to an existing SourceSelection in the task; the other running
		// activities are then finished.
		Intent i = new Intent(activity, SourceSelection.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		VHIntentService.finishAllRunningActivity();
	}
	
	public static boolean isInDebugMode() {
		return false;
	}

	// can be called when too many images are consuming heap
	@Override
	public void onLowMemory() {
		// Drops the cached bitmaps of the image-loading library to free heap.
		BitmapAjaxCallback.clearCache();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		VHService.log("Application onCreate");
		VHService.log("dpi="+instance.getResources().getDisplayMetrics());
		
		// The previous handler is saved before the custom one replaces it.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
		
		initialize();
	}

	// heap WEATHER ITEM
	private VHGenericNavigableItem weatherItem;
	public VHGenericNavigableItem getWeatherItem() {
		return weatherItem;
	}
	public void setWeatherItem(VHGenericNavigableItem weatherItem) {
		this.weatherItem = weatherItem;
	}

	// heap WEATHER FORECAST
	private VHForecast forecast;
	public VHForecast getForecast() {
		return forecast;
	}
	public void setForecast(VHForecast forecast) {
		this.forecast = forecast;
	}

	// heap WEATHER ICON
	private Drawable weatherIcon;
	public Drawable getWeatherIcon() {
		return weatherIcon;
	}
	public void setWeatherIcon(Drawable weatherIcon) {
		this.weatherIcon = weatherIcon;
	}
	
	private static GoogleAnalytics googleAnalytics;

	private AutoUpdate updater;
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Logs the crash, sends an analytics event, sets an alarm to relaunch VHMainActivity,
			// then ends the process with status 2.
			VHService.logE("Custom Handler for Uncaught Exception.", e);
			VHService.getInstance().sendEvent("EXCEPTION", "Custom Handler for Uncaught Exception.", e.toString(), 0);

			PendingIntent restartIntent = PendingIntent
					.getActivity(getContext(), 192837,
							new Intent(getContext(),
									VHMainActivity
									.class),
									PendingIntent.FLAG_ONE_SHOT);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1500 * 100, restartIntent);
			System.exit(2);
			defaultUEH.uncaughtException(t, e);
		}
	};

	private static VHApplication instance;
	

	public void initUpdater() {
		// The updater is created only when the copy-protection resource is true; otherwise this is
		// only logged.
		if (getResources().getBoolean(R.bool.isCopyProtectionEnabled)) {
			updater = new AutoUpdate(this);
		} else {
			AutoUpdate.logE("Auto updates not started (isCopyProtectionEnabled=false)");
		}
	}
}
