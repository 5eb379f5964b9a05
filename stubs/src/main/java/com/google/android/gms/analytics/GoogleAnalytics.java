// Stand-in for the (unavailable) Google Play Services analytics class GoogleAnalytics, for this
// app's build.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Makes trackers. Nothing is sent anywhere: every hit the trackers send is kept, in order, in
 * getSentHits().
 */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Context context;
	private final List<Map<String, String>> sentHits =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	/** One instance per application. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext)
			instance = new GoogleAnalytics(appContext);
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	/** The hits sent so far by this instance's trackers, each with the tracker's fields added. */
	public List<Map<String, String>> getSentHits() {
		return sentHits;
	}

	void addHit(Map<String, String> hit) {
		sentHits.add(hit);
	}
}
