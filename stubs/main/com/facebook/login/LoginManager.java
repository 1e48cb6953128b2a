package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;

import java.util.Collection;

/**
 * Stand-in for Facebook login. The login screen is not shown: the request is logged. logOut clears
 * the current token.
 */
public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Only logs; the SDK opens its login screen for the activity.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Log.i("LoginManager", "logInWithReadPermissions " + permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
