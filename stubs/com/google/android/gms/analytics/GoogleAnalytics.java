// Stand-in for Google Analytics (no registry here serves it): hands out trackers that send nothing
// over the network.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
