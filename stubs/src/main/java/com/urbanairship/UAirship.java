// Stand-in for the Urban Airship SDK (not available in this build): the Airship singleton.
package com.urbanairship;

import android.text.TextUtils;

import com.urbanairship.push.PushManager;

/**
 * The one Airship of the app. It exists from the start, so its push manager can be set before
 * take-off; it flies, with its options, once Autopilot.automaticTakeOff has run.
 */
public class UAirship {

	private static final UAirship instance = new UAirship();
	private static boolean flying;

	private final PushManager pushManager = new PushManager();
	private AirshipConfigOptions options;

	public static UAirship shared() {
		return instance;
	}

	public static boolean isFlying() {
		return flying;
	}

	/** Null until take-off. */
	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public PushManager getPushManager() {
		return pushManager;
	}

	static void takeOff(AirshipConfigOptions options) {
		if (options == null || TextUtils.isEmpty(options.getAppKey()) || TextUtils.isEmpty(options.getAppSecret())) {
			throw new IllegalArgumentException("Airship options need an app key and secret");
		}
		instance.options = options;
		flying = true;
	}
}
