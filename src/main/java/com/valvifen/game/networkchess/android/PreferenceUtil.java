/*
 * Wraps one private preferences file so the app can tell whether its stored GCM registration was
 * made by the installed build. Every instance() call makes a new wrapper over the same file.
 */
package com.valvifen.game.networkchess.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the GCM registration id and the versionCode it was registered under.
 */
public class PreferenceUtil {
	private static final String PREFS_NAME = "gcm";
	private static final String KEY_REG_ID = "registration_id";
	private static final String KEY_APP_VERSION = "app_version";

	private final SharedPreferences mPrefs;

	private PreferenceUtil(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceUtil instance(Context context) {
		return new PreferenceUtil(context);
	}

	/**
	 * Empty when no id is stored.
	 */
	public String regId() {
		return mPrefs.getString(KEY_REG_ID, "");
	}

	public void putRegId(String regId) {
		// apply() writes to disk in the background, but the value is visible at once to the next
		// read of the same preferences, so regId() right after this sees the new id.
		mPrefs.edit().putString(KEY_REG_ID, regId).apply();
	}

	/**
	 * Integer.MIN_VALUE when no version is stored.
	 */
	public int appVersion() {
		return mPrefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public void putAppVersion(int appVersion) {
		mPrefs.edit().putInt(KEY_APP_VERSION, appVersion).apply();
	}
}
