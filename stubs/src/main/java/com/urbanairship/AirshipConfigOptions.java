// Stand-in for the Urban Airship SDK (not available in this build): the Airship configuration.
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app key and secret and the mode the Airship runs in.
 */
public class AirshipConfigOptions {

	public String productionAppKey;
	public String productionAppSecret;
	public boolean analyticsEnabled = true;
	public boolean inProduction;

	/**
	 * Reads the options from assets/airshipconfig.properties (keys productionAppKey,
	 * productionAppSecret, analyticsEnabled, inProduction). Without that file the defaults stay:
	 * no key or secret, analytics on, not in production.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		AirshipConfigOptions options = new AirshipConfigOptions();
		Properties properties = new Properties();
		try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
			properties.load(in);
		} catch (IOException e) {
			return options;
		}
		options.productionAppKey = properties.getProperty("productionAppKey");
		options.productionAppSecret = properties.getProperty("productionAppSecret");
		options.analyticsEnabled = Boolean.parseBoolean(properties.getProperty("analyticsEnabled", "true"));
		options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false"));
		return options;
	}

	public String getAppKey() {
		return productionAppKey;
	}

	public String getAppSecret() {
		return productionAppSecret;
	}
}
