/*
 * Base for Robolectric tests of AppActivity: each test gets a fresh activity, and the main looper
 * runs queued work only when idled. BluetoothController is reset before launch and closed after,
 * and results are read back from logged messages.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvifen.game.networkchess.android.BluetoothController;
import com.valvifen.game.networkchess.android.JNIHandler.HANDLER_MESSAGE;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the app as Android does and speaks for the native game: requests go in through
 * AppActivity.postMessage, and the game's callbacks are read where ShadowAppActivity logs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppActivity activity;

	@Before
	public void launch() {
		// The process-wide singleton would keep the previous test's adapter.
		ReflectionHelpers.setStaticField(BluetoothController.class, "mInstance", null);
		ReflectionHelpers.setStaticField(BluetoothController.class, "MY_ADDRESS", "");
		// setup takes the activity through create, start and resume, so it is live before a test
		// posts to it.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle();
	}

	@After
	public void closeBluetooth() {
		BluetoothController.getInstance().close();
	}

	protected static void post(HANDLER_MESSAGE message, Object obj) {
		// The request goes as the constant's ordinal, and idling right after runs its handling
		// before the caller checks anything.
		AppActivity.postMessage(message.ordinal(), obj);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> nativeCalls() {
		return logs(ShadowAppActivity.TAG);
	}

	protected static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Runs the main looper until the text is logged under the tag, for at most five seconds.
	 */
	protected static void awaitLog(String tag, String text) throws InterruptedException {
		// 500 turns of 10 ms give about five seconds; each turn idles so that replies posted from
		// other threads get run.
		for (int i = 0; i < 500 && !logs(tag).toString().contains(text); i++) {
			Thread.sleep(10);
			idle();
		}
		// Checks once more after the loop, so a timeout fails with the whole log in its message.
		assertTrue(text + " not in " + logs(tag), logs(tag).toString().contains(text));
	}

	protected static void awaitCall(String call) throws InterruptedException {
		awaitLog(ShadowAppActivity.TAG, call);
	}
}
