package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Graph API request. Facebook is not reached: executeAsync answers later, on the
 * main looper, with those of the requested fields that the token's profile has.
 */
public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final Bundle mParameters;
	private final Callback mCallback;

	/**
	 * graphPath and httpMethod are ignored here; the SDK sends them to the Graph API.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mAccessToken = accessToken;
		mParameters = parameters;
		mCallback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject profile = mAccessToken.getProfile();
				JSONObject result = new JSONObject();
				try {
					for (String field : mParameters.getString("fields").split(",")) {
						if (profile.has(field)) {
							result.put(field, profile.get(field));
						}
					}
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				mCallback.onCompleted(new GraphResponse(result));
			}
		});
	}
}
