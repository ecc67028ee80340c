// Stand-in for the Google Analytics tracker: each hit is written to the log with the current
// screen name instead of being sent.
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i("Tracker", trackingId + " " + screenName + " " + params);
	}
}
