/*
 * Signs the player into Google Games and Plus through a GoogleApiClient and reports the outcome to
 * the cocos2d-x game via AppActivity. connect and disconnect drive the client, and its callbacks
 * set or clear the static account name and queue showLogin or showLogout on the GL view's event
 * queue. When a connection fails, the sign-in screen launched in response reports back through
 * onActivityResult, which reconnects once the user approves.
 */
package com.valvifen.game.networkchess.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.valvifen.bluetoothchess.R;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GoogleApiManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static int RC_SIGN_IN = 9001;
    /**
     * Static, so getAccountName needs no instance; it is null until onConnected runs and null
     * again after disconnect.
     */
    private static String ID;
    private AppActivity mActivity;

    public static String getAccountName() {
        return ID;
    }

    private GoogleApiClient mGoogleApiClient;

    public GoogleApiManager(AppActivity activity) {
        mActivity = activity;
        init();
    }

    private void init() {
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    public void connect() {
        // If the client is already connected, no onConnected callback will follow, so the logout
        // screen is shown directly with the stored name.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }else{
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    mActivity.showLogout(1, ID);
                }
            });
        }
    }

    public void disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Sign-out must run while the client is still connected, so it comes before
            // disconnect.
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    mActivity.showLogin();
                }
            });
        }
        ID = null;
    }

    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            // The request code is claimed whatever the result, but only RESULT_OK retries the
            // connection.
            if (resultCode == AppActivity.RESULT_OK) {
                mGoogleApiClient.connect();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Any sign-in screen launched here returns with RC_SIGN_IN, which routes its result to
        // onActivityResult.
        BaseGameUtils.resolveConnectionFailure(mActivity, mGoogleApiClient, connectionResult, RC_SIGN_IN, mActivity.getResources().getString(R.string.signin_other_error));
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                mActivity.showLogin();
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The name is set before queuing, so the runnable passes the new account name to
        // showLogout.
        ID = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                mActivity.showLogout(1, ID);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The retry's outcome arrives again through onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }
}
