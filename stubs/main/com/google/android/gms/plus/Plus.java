package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google+: its API names and the signed-in account's name.
 */
public class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static class AccountApi {
		public static String getAccountName(GoogleApiClient client) {
			return client.getSignedInAccountName();
		}
	}
}
