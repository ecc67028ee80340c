package com.obbelix.shake;

import java.util.HashMap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds one analytics tracker per name, made on first use; MainActivity sends its screen view
 * through it.
 */
public class RootApplication extends Application {
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
