/*
 * Covers GCM registration and push delivery. Registration is checked across several activity
 * launches: none without Play services, one stored id reused while the stored versionCode matches,
 * and a new id once the stored versionCode differs. Delivery sends the RECEIVE broadcast through
 * GcmBroadcastReceiver into GcmIntentService. It then checks whether the push reached the game as
 * a native call or became a notification.
 */
package com.valvifen.game.networkchess.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PushTest extends AppTest {

	/**
	 * Returns a new wrapper on each call, reading the same preferences file that the app writes.
	 */
	private PreferenceUtil prefs() {
		return PreferenceUtil.instance(activity);
	}

	private String awaitRegistration() throws InterruptedException {
		// Registration finishes off the main thread, so this polls for up to five seconds (500 ×
		// 10 ms) until versionCode 1 is stored, idling the looper between tries.
		for (int i = 0; i < 500 && prefs().appVersion() != 1; i++) {
			Thread.sleep(10);
			idle();
		}
		return prefs().regId();
	}

	@Test
	public void registrationIsKeptUnderItsVersionCode() throws Exception {
		// launch() found no Play services: the error dialog shows and nothing registers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", prefs().regId());

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		// Clears GCMManager's static rid so the next launch does not reuse the value left by the
		// first launch.
		ReflectionHelpers.setStaticField(GCMManager.class, "rid", null);
		Robolectric.buildActivity(AppActivity.class).setup();
		String first = awaitRegistration();
		assertFalse(first.isEmpty());
		assertEquals(first, GCMManager.getPushId());

		Robolectric.buildActivity(AppActivity.class).setup();
		assertEquals(first, GCMManager.getPushId());
		// A single GoogleCloudMessaging log entry across both launches shows that the second
		// launch reused the stored id instead of registering again.
		assertEquals(1, logs("GoogleCloudMessaging").size());

		// A stored version that differs from the build's forces a fresh registration, which must
		// yield a different id.
		prefs().putAppVersion(0);
		Robolectric.buildActivity(AppActivity.class).setup();
		assertNotEquals(first, awaitRegistration());
	}

	private void deliver(String messageType, String command) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message_type", messageType)
				.putExtra(GcmIntentService.KEY_MESSAGE, "Your move")
				.putExtra(GcmIntentService.KEY_COMMAND, command);
		// The test sends as the push service, which holds the receiver's permission.
		shadowOf(activity.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		activity.sendBroadcast(push);
		idle();
		// The receiver only starts the service; the test takes that started intent and runs
		// GcmIntentService's handling on it directly.
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void inTheForegroundAPushGoesToTheGame() {
		deliver("gcm", "turn_change");
		// In the foreground the payload message goes straight to onReceivePush, and no
		// notification is made.
		assertEquals("[onReceivePush(Your move)]", nativeCalls().toString());
	}

	@Test
	public void inTheBackgroundAMessageIsNotifiedWithItsCommandText() {
		AppActivity.isForeground = false;
		// Message types other than "gcm" raise no notification.
		deliver("deleted_messages", "turn_change");
		deliver("send_error", "turn_change");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		// A known command's own text replaces the payload message. The notification opens
		// AppActivity, and the game is not called.
		deliver("gcm", "turn_change");
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Chess", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("It is your turn.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(nativeCalls().isEmpty());

		// A missing or unknown command shows the payload message.
		deliver("gcm", null);
		deliver("gcm", "rematch");
		notifications = shadowOf(manager).getAllNotifications();
		assertEquals(3, notifications.size());
		assertEquals("Your move", notifications.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Your move", notifications.get(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
