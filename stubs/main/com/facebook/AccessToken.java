package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for a Facebook sign-in token. Facebook is not reached: a token carries its user's
 * profile, which GraphRequest answers from.
 */
public class AccessToken {
	private static AccessToken sCurrentAccessToken;
	private final JSONObject mProfile;

	/**
	 * Unlike the SDK's token, this one is built from a profile rather than a token string.
	 */
	public AccessToken(JSONObject profile) {
		mProfile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		sCurrentAccessToken = accessToken;
	}

	JSONObject getProfile() {
		return mProfile;
	}
}
