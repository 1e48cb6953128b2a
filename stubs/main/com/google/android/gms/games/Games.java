package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games: its API names and a sign-out that is logged.
 */
public class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	/**
	 * Only logs; Play Games signs the client out.
	 */
	public static void signOut(GoogleApiClient client) {
		Log.i("Games", "signOut " + client.getSignedInAccountName());
	}
}
