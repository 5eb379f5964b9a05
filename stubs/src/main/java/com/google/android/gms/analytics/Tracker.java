// Stand-in for the (unavailable) Google Play Services analytics class Tracker, for this app's build.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fields sent with every hit: "&tid" (the tracking id) and, once set, "&cd" (the screen
 * name). send() records the hit with GoogleAnalytics.
 */
public class Tracker {
	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		fields.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public String get(String key) {
		return fields.get(key);
	}

	/** Sends the hit with this tracker's fields; the hit's own values win over them. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		analytics.addHit(hit);
	}
}
