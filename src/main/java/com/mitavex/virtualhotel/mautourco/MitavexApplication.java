/*
 * Sets the build configuration, with the package name and release build type, before the base
 * application setup runs.
 */
package com.mitavex.virtualhotel.mautourco;

import com.mitavex.settings.GlobalSettings;
import com.mitavex.settings.MyBuildConfig;
import com.mitavex.vhactivity.VHApplication;

public class MitavexApplication extends VHApplication {
	@Override
	public void onCreate() {
		
		// This must happen before super.onCreate() so that the base onCreate already finds
		// GlobalSettings.BUILD_CONFIG set.
		GlobalSettings.BUILD_CONFIG = new MyBuildConfig(false,"com.mitavex.virtualhotel.mautourco","release","", 50, "3.4.1");
 		super.onCreate();
 	}
 }
