package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging. The push server is not reached: register hands out a new
 * registration id of its own and logs the request.
 */
public class GoogleCloudMessaging {
	private static final String TAG = "GoogleCloudMessaging";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * Each call returns a fresh random id and never throws; GCM gets the id from its servers.
	 */
	public String register(String... senderIds) throws IOException {
		String regId = UUID.randomUUID().toString();
		Log.i(TAG, "register " + String.join(",", senderIds) + " -> " + regId);
		return regId;
	}

	/**
	 * The message_type extra; a message without one is a regular message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
