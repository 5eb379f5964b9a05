// Stand-in for the Urban Airship SDK (not available in this build): the app's take-off hook.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app names its Autopilot subclass in the manifest, as application meta-data
 * "com.urbanairship.autopilot"; take-off builds the options through it and tells it when the
 * Airship is ready.
 */
public abstract class Autopilot {

	private static final String AUTOPILOT_META_DATA = "com.urbanairship.autopilot";

	/**
	 * Takes off with the options of the app's autopilot, calls its onAirshipReady and registers
	 * the channel. Throws IllegalArgumentException when the meta-data, the class or the key and
	 * secret are missing.
	 */
	public static void automaticTakeOff(Application application) {
		Autopilot autopilot = create(application);
		UAirship.takeOff(autopilot.createAirshipConfigOptions(application));
		UAirship airship = UAirship.shared();
		autopilot.onAirshipReady(airship);
		airship.getPushManager().registerChannel(application, airship.getAirshipConfigOptions().getAppKey());
	}

	private static Autopilot create(Context context) {
		String name = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				name = info.metaData.getString(AUTOPILOT_META_DATA);
			}
			if (name == null) {
				throw new IllegalArgumentException("No " + AUTOPILOT_META_DATA + " meta-data in the manifest");
			}
			return (Autopilot) Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("Cannot create the autopilot " + name, e);
		}
	}

	public abstract AirshipConfigOptions createAirshipConfigOptions(Context context);

	public abstract void onAirshipReady(UAirship airship);
}
