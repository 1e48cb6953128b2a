package com.valvifen.game.networkchess.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valvifen.bluetoothchess.R;

import org.cocos2dx.cpp.AppActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_COMMAND = "command";
	/**
	 * Static and incremented per post, so each notification gets its own id and none replaces an
	 * earlier one. The count starts over at 1 in a new process.
	 */
	public static int NOTIFICATION_ID = 1;
	public GcmIntentService() {
		super("GcmIntentService");
	}


	/**
	 * The wake lock release at the end is reached after every branch, including empty extras and
	 * ignored message types.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type; only regular GCM
			 * messages are handled.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Send errors are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// Deleted-message notices are ignored.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String title = intent.getStringExtra(KEY_TITLE);
				String msg = intent.getStringExtra(KEY_MESSAGE);
				String command = intent.getStringExtra(KEY_COMMAND);
				// While the activity is in the foreground, the payload message goes straight to it
				// and no notification is posted.
				if (AppActivity.isForeground) {
					AppActivity.runActivity.onReceivePush(msg);
				} else {
					sendNotification(getResources().getText(R.string.app_name).toString(), msg,command);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String title, String msg, String command) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getApplicationContext(), AppActivity.class);
		// Needed because the activity is started from a service context, which has no task of its
		// own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The text shown comes from the command's string resource; the payload message is shown
		// only for a missing or unknown command.
		int textRID = getTextRID(command);
		String content = textRID == -1 ? msg : getResources().getText(textRID).toString();
		
		// Request code 0 is shared, so every notification reuses one PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon_72)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content)) 
				.setContentText(content) // 내용
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());

	}

	
	/**
	 * A null command or any name not listed yields -1, which is not a valid string resource id.
	 */
	private int getTextRID(String command) {
		int ret = -1;
		if (command == null) {
			return ret;
		} else if (command.equals("join_game")) {
			ret = R.string.join_game;
		} else if (command.equals("turn_change")) {
			ret = R.string.turn_change;
		} else if (command.equals("agree_draw")) {
			ret = R.string.agree_draw;
		} else if (command.equals("three_fold")) {
			ret = R.string.three_fold;
		} else if (command.equals("50_move")) { 
			ret = R.string.fifty_move;
		} else if (command.equals("time_out_win")) { 
			ret = R.string.time_out_win;
		} else if (command.equals("time_out_lose")) { 
			ret = R.string.time_out_lose;
		} else if (command.equals("resign")) {
			ret = R.string.resign;
		} else if (command.equals("invite_game")) {
			ret = R.string.invite_game;
		} else if (command.equals("invite_no")) { 
			ret = R.string.invite_no;
		} else if (command.equals("invite_yes")) { 
			ret = R.string.invite_yes;
		} else if (command.equals("friend_request")) {
			ret = R.string.friend_request;
		}
		return ret;
	}
}
