/*
 * Checks Google and Facebook sign-in through the JNIHandler messages and the showLogin, showLogout
 * and showNoEmail native calls they produce. Google sign-in uses the phone's account from
 * AccountManager, and Facebook sign-in is driven by setting AccessToken's current token.
 */
package com.valvifen.game.networkchess.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.facebook.AccessToken;
import com.valvifen.game.networkchess.android.JNIHandler.HANDLER_MESSAGE;

import org.cocos2dx.cpp.AppTest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppTest {
	private static final String PLAYER = "player@gmail.com";

	private void addGoogleAccount() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account(PLAYER, "com.google"));
	}

	@Test
	public void googleLoginSignsInWithThePhonesAccountAndLogoutSignsOut() {
		addGoogleAccount();
		post(HANDLER_MESSAGE.GOOGLE_LOGIN, null);
		assertEquals(PLAYER, GoogleApiManager.getAccountName());
		// A second login while already signed in reports the same account again.
		post(HANDLER_MESSAGE.GOOGLE_LOGIN, null);
		post(HANDLER_MESSAGE.GOOGLE_LOGOUT, null);
		assertNull(GoogleApiManager.getAccountName());
		post(HANDLER_MESSAGE.GOOGLE_LOGIN, null);
		// After a login, GOOGLE_EMAIL brings back the login screen and leaves no account name.
		post(HANDLER_MESSAGE.GOOGLE_EMAIL, null);
		assertEquals("[showLogout(1, " + PLAYER + "), showLogout(1, " + PLAYER + "), showLogin(), showLogout(1, "
				+ PLAYER + "), showLogin()]", nativeCalls().toString());
		assertNull(GoogleApiManager.getAccountName());
	}

	@Test
	public void googleLoginWithoutAnAccountShowsTheErrorAndTriesAgainAfterSignIn() {
		post(HANDLER_MESSAGE.GOOGLE_LOGIN, null);
		assertEquals("Google sign-in failed. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("[showLogin()]", nativeCalls().toString());

		addGoogleAccount();
		// When the sign-in activity's result comes back with RESULT_OK, the login is tried again
		// and now finds the account.
		shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, null);
		idle();
		assertEquals("[showLogin(), showLogout(1, " + PLAYER + ")]", nativeCalls().toString());
	}

	@Test
	public void facebookLoginAsksForTheEmailAndPassesItOn() throws Exception {
		post(HANDLER_MESSAGE.FACEBOOK_LOGIN, null);
		// With no current token, FACEBOOK_LOGIN starts a login that asks for public_profile and
		// email.
		assertEquals("[logInWithReadPermissions [public_profile, email]]", logs("LoginManager").toString());

		// Once a token exists, login skips the prompt and passes the profile's email on to the
		// game.
		AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("id", "7").put("email", "p@x.com")));
		post(HANDLER_MESSAGE.FACEBOOK_LOGIN, null);
		post(HANDLER_MESSAGE.FACEBOOK_LOGOUT, null);
		assertEquals("[showLogout(2, p@x.com), showLogin()]", nativeCalls().toString());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void facebookProfileWithoutEmailIsLoggedOut() throws Exception {
		// A profile without an email is logged out at once, which clears the current token.
		AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("id", "7").put("name", "P")));
		post(HANDLER_MESSAGE.FACEBOOK_LOGIN, null);
		assertEquals("[showNoEmail()]", nativeCalls().toString());
		assertNull(AccessToken.getCurrentAccessToken());
	}
}
