/*
 * Sets up the game's Android side on each launch: onCreate stores the activity and a JNIHandler in
 * static fields, points BluetoothController at the activity, creates the sign-in manager, starts
 * GCM setup and builds two interstitial ads. The statics let native code call postMessage and
 * getBluetoothName without an instance, so onCreate must have run before the first postMessage.
 * Activity results go first to GoogleApiManager and reach BluetoothController only when
 * GoogleApiManager declines them.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;
import com.valvifen.game.networkchess.android.BluetoothController;
import com.valvifen.game.networkchess.android.GCMManager;
import com.valvifen.game.networkchess.android.GoogleApiManager;
import com.valvifen.game.networkchess.android.JNIHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The native game posts its requests through postMessage, which hands them to
 * the JNIHandler on the main thread; the native methods below are the game's callbacks.
 */
public class AppActivity extends Cocos2dxActivity {
	private static final String INTER_AD_UNIT_ID = "YOUR_INTER_AD_UNIT_ID";
	private static final String COIN_AD_UNIT_ID = "YOUR_COIN_AD_UNIT_ID";

	/**
	 * True between onResume and onPause, so pushes go to the game instead of the notification bar.
	 */
	public static boolean isForeground = false;
	public static AppActivity runActivity;
	private static JNIHandler jniHandler;

	private GoogleApiManager mGoogleApiManager;
	private InterstitialAd mInterAd;
	private InterstitialAd mCoinAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both statics are replaced on every onCreate, so native requests and callbacks always go
		// to the newest activity.
		runActivity = this;
		jniHandler = new JNIHandler(this);
		BluetoothController.getInstance().setActivity(this);
		mGoogleApiManager = new GoogleApiManager(this);
		new GCMManager(this).setupGooglePlayService();
		mInterAd = newInterstitialAd(INTER_AD_UNIT_ID);
		mCoinAd = newInterstitialAd(COIN_AD_UNIT_ID);
	}

	private InterstitialAd newInterstitialAd(String adUnitId) {
		InterstitialAd ad = new InterstitialAd(this);
		ad.setAdUnitId(adUnitId);
		return ad;
	}

	/**
	 * Called from the native side. what is a JNIHandler.HANDLER_MESSAGE ordinal.
	 */
	public static void postMessage(int what, Object obj) {
		// The message carries what and obj and is queued on the handler's looper, so it is handled
		// there rather than on the native caller's thread.
		jniHandler.sendMessage(jniHandler.obtainMessage(what, obj));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A false return means the result was not GoogleApiManager's, such as the answer to
		// Bluetooth's enable request.
		if (!mGoogleApiManager.onActivityResult(requestCode, resultCode, data)) {
			BluetoothController.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	public GoogleApiManager getmGoogleApiManager() {
		return mGoogleApiManager;
	}

	public void showInterAd() {
		mInterAd.show();
	}

	public void showCoinAd() {
		mCoinAd.show();
	}

	/**
	 * Static, so native code can read the announced name without holding the activity.
	 */
	public static String getBluetoothName() {
		return BluetoothController.getBluetoothName();
	}

	/**
	 * These methods have their bodies in the native library; the Java side calls them to tell the
	 * game what happened.
	 */
	public native void gameStart();

	public native void showLogin();

	public native void showLogout(int type, String account);

	public native void showNoEmail();

	public native void discoverAvailableServer(String name, String address);

	public native void connectedFromClient(String name, String address);

	public native void connectedToServer(String name, String address);

	public native void failToConnectToServer(String address);

	public native void recievedMessage(String peerName, String address, String msg);

	public native void disconnected(String name, String address);

	public native void onReceivePush(String msg);
}
