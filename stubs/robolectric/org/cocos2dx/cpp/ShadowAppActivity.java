/*
 * Under Robolectric, AppActivity's native methods run these logging bodies instead; call writes
 * info-level entries such as showLogout(2, acc).
 */
package org.cocos2dx.cpp;

import android.text.TextUtils;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native game, whose C++ is not part of this project: each of AppActivity's
 * native methods logs its name and arguments under the tag NativeGame.
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	public static final String TAG = "NativeGame";

	private static void call(String method, Object... args) {
		Log.i(TAG, method + "(" + TextUtils.join(", ", args) + ")");
	}

	@Implementation
	protected void gameStart() {
		call("gameStart");
	}

	@Implementation
	protected void showLogin() {
		call("showLogin");
	}

	@Implementation
	protected void showLogout(int type, String account) {
		call("showLogout", type, account);
	}

	@Implementation
	protected void showNoEmail() {
		call("showNoEmail");
	}

	@Implementation
	protected void discoverAvailableServer(String name, String address) {
		call("discoverAvailableServer", name, address);
	}

	@Implementation
	protected void connectedFromClient(String name, String address) {
		call("connectedFromClient", name, address);
	}

	@Implementation
	protected void connectedToServer(String name, String address) {
		call("connectedToServer", name, address);
	}

	@Implementation
	protected void failToConnectToServer(String address) {
		call("failToConnectToServer", address);
	}

	@Implementation
	protected void recievedMessage(String peerName, String address, String msg) {
		call("recievedMessage", peerName, address, msg);
	}

	@Implementation
	protected void disconnected(String name, String address) {
		call("disconnected", name, address);
	}

	@Implementation
	protected void onReceivePush(String msg) {
		call("onReceivePush", msg);
	}
}
