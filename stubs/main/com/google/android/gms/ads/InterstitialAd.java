package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for an interstitial ad: show logs the ad unit where the real one would show the ad.
 */
public class InterstitialAd {
	private static final String TAG = "Ads";
	private String mAdUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	/**
	 * Logs instead of showing an ad.
	 */
	public void show() {
		Log.i(TAG, "show " + mAdUnitId);
	}
}
