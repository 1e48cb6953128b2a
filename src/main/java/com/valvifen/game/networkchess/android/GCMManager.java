/*
 * Obtains a push registration id for the device. Once Play Services is usable, it reads a stored
 * id from PreferenceUtil. If no id is stored, or the id was saved under a different app version
 * code, it registers with the sender id on an AsyncTask and stores the new id with the current
 * version. The id lives in a static field read through getPushId, so it is null until
 * setupGooglePlayService runs and empty until the background registration finishes.
 */
package com.valvifen.game.networkchess.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMManager {

	/**
	 * Static so getPushId needs no instance; it is written both on the calling thread and on the
	 * AsyncTask worker.
	 */
	private static String rid;
	private Activity ctx;
	private GoogleCloudMessaging gcm;
	private static final String TAG = "GCMManager";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static String getPushId(){
		return rid;
	}
	public GCMManager(Activity ctx){
		this.ctx = ctx;
	}
	public void setupGooglePlayService(){

		// Check device for Play Services APK. If check succeeds, proceed with
		//  GCM registration.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(ctx);
			rid = getRegistrationId();

			if (TextUtils.isEmpty(rid)) {
				registerInBackground();
			}
		}
	}

	public boolean checkPlayServices(){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		// Both failure paths return false, so no registration is attempted; unrecoverable errors
		// also finish the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
           if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, ctx, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                ctx.finish();
            }
            
            return false;
        }
		return true;
	}
	public String getRegistrationId(){
		String registrationId = PreferenceUtil.instance(ctx).regId();
		if (TextUtils.isEmpty(registrationId)) {
			registrationId = "";
		} else {
			// Clear the registration ID if the app version changed.
			int registeredVersion = PreferenceUtil.instance(ctx).appVersion();
			int currentVersion = getAppVersion();
			// Example: an id saved under version code 3 while the app now reports 4 gives an empty
			// id, so setupGooglePlayService registers again.
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}
	private int getAppVersion() {
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // This is the value stored beside the id and compared in getRegistrationId.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	private void registerInBackground() {

		// 백그라운드에서 등록하기
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(ctx
								.getApplicationContext());
					}
					// 실제로 등록시키는 부분
					rid = gcm.register(SENDER_ID);

					msg = "Device registered, registration ID=" + rid;

					storeRegistrationId(rid);

				} catch (IOException ex) {

					// rid keeps its previous value and nothing is stored, so the next setup run
					// registers again.
					msg = "Error :" + ex.getMessage();
				}

				return msg;

			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(String regId) {
		int appVersion = getAppVersion();
		PreferenceUtil.instance(ctx.getApplicationContext()).putRegId(regId);
		PreferenceUtil.instance(ctx.getApplicationContext()).putAppVersion(appVersion);
		
	}

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


}
