package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for an analytics tracker: send logs the hit, with the tracking id and the current
 * screen name, where the real one would send it.
 */
public class Tracker {
	private static final String TAG = "Analytics";
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/**
	 * Logs the hit instead of sending it to Google Analytics as the SDK does.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		Log.i(TAG, "send " + hit);
	}
}
