package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for a Graph API response.
 */
public class GraphResponse {
	private final JSONObject mJSONObject;

	GraphResponse(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
