/*
 * Dispatches requests from native game code to the right Android service. Each request arrives as
 * a Message whose what field is a HANDLER_MESSAGE ordinal, and is routed to the Bluetooth
 * controller, ads, the analytics tracker, Google or Facebook login, or a browser or store intent.
 * Calls that reach back into the game, such as gameStart and the login screens, are posted with
 * queueEvent so they run on the GL render thread rather than on this handler's thread. All the
 * work happens in a Callback passed to the Handler constructor, so the activity must be supplied
 * at construction.
 */
package com.valvifen.game.networkchess.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ApplicationController;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;

/**
 * This class handles the callback messages from JNI and executes relative methods from AppActivity.
 */
public class JNIHandler extends Handler {

    /**
     * msg.what is mapped back by position, so the order of these constants is the contract with
     * the sender; inserting or reordering one shifts every later message.
     */
    public enum HANDLER_MESSAGE {
        INIT_GAME, HOST, GUEST, CLOSE, BLOCK, UNBLOCK, INTER_AD, COIN_AD, TRACKER_SCREEN_VIEW, TRACKER_EVENT, GOOGLE_LOGIN, GOOGLE_LOGOUT, GOOGLE_EMAIL, FACEBOOK_LOGIN, FACEBOOK_LOGOUT, OPEN_WEB, OPEN_UPDATE_PAGE
    }

    private AppActivity activity;

    public JNIHandler(final AppActivity activity) {
        super(new Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A what value outside 0 to 16 makes the values() lookup throw
                // ArrayIndexOutOfBoundsException; for example, what 3 selects CLOSE.
                HANDLER_MESSAGE hm = HANDLER_MESSAGE.values()[msg.what];
                switch (hm) {
                    case INIT_GAME:
                        // Posted to the GL thread, so gameStart runs on the render thread like the
                        // other calls into the game.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            public void run() {
                                activity.gameStart();
                            }
                        });
                        break;
                    case HOST:
                        BluetoothController.getInstance().host();
                        break;
                    case GUEST:
                        BluetoothController.getInstance().guest();
                        break;
                    case CLOSE:
                        BluetoothController.getInstance().close();
                        break;
                    // BLOCK stops and UNBLOCK restarts detection on the shared BluetoothController
                    // singleton.
                    case BLOCK:
                        BluetoothController.getInstance().detectStop();
                        break;
                    case UNBLOCK:
                        BluetoothController.getInstance().detectStart();
                        break;
                    case INTER_AD:
                        activity.showInterAd();
                        break;
                    case COIN_AD:
                        activity.showCoinAd();
                        break;
                    case TRACKER_SCREEN_VIEW:
                        // msg.obj must be the screen name String, which is set on the application
                        // tracker before the screen-view hit is sent.
                        String screenName = (String) msg.obj;
                        Tracker t = ((ApplicationController) activity.getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
                        t.setScreenName(screenName);
                        t.send(new HitBuilders.AppViewBuilder().build());
                        break;
                    case TRACKER_EVENT:
                        t = ((ApplicationController) activity.getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
                        // msg.obj must be a String array with at least two entries: index 0
                        // becomes the event category and index 1 the action, and a shorter array
                        // throws.
                        String[] eventValue = (String[]) msg.obj;
                        t.send(new HitBuilders.EventBuilder().setCategory(eventValue[0]).setAction(eventValue[1]).build());
                        break;
                    case GOOGLE_LOGIN:
                        activity.getmGoogleApiManager().connect();
                        break;
                    case GOOGLE_LOGOUT:
                        activity.getmGoogleApiManager().disconnect();
                        break;
                    case GOOGLE_EMAIL:
                        activity.getmGoogleApiManager().disconnect();
                        break;
                    case FACEBOOK_LOGIN:
                        // Without a current token, the SDK login flow starts with profile and
                        // email permissions. With a token, the account's id, name and email are
                        // fetched from the Graph "me" endpoint instead.
                        if (AccessToken.getCurrentAccessToken() == null) {
                            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
                        } else {
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email");
                            new GraphRequest(AccessToken.getCurrentAccessToken(), "me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
                                public void onCompleted(final GraphResponse response) {
                                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                        public void run() {
                                            // showLogout is given the email, so an account that
                                            // returned none is logged out and shown the no-email
                                            // screen instead of being treated as signed in.
                                            if (response.getJSONObject().has("email")) {
                                                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                                    public void run() {
                                                        try {
                                                            activity.showLogout(2, response.getJSONObject().get("email").toString());
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else {
                                                LoginManager.getInstance().logOut();
                                                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                                                    public void run() {
                                                        LoginManager.getInstance().logOut();
                                                        activity.showNoEmail();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }).executeAsync();
                        }
                        break;
                    case FACEBOOK_LOGOUT:
                        // The token is cleared here on the handler thread, and only the screen
                        // change is posted to the GL thread.
                        LoginManager.getInstance().logOut();
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            public void run() {
                                activity.showLogin();
                            }
                        });
                        break;
                    case OPEN_WEB:
                        // msg.obj must be the URL String; the VIEW intent opens it in whatever app
                        // handles that scheme.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse((String) msg.obj));
                        activity.startActivity(i);
                        break;
                    case OPEN_UPDATE_PAGE:
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the app's own store listing through the market scheme.
                        intent.setData(Uri.parse("market://details?id=com.valvifen.bluetoothchess"));
                        activity.startActivity(intent);
                        break;
                }
                // Returning false lets Handler fall through to its own handleMessage, which this
                // class does not override, so nothing further happens.
                return false;
            }
        });
        // The activity is only stored on the instance; the callback uses the final constructor
        // parameter it captured, not this field.
        this.activity = activity;
    }

}
