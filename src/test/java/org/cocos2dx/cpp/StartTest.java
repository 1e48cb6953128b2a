/*
 * Checks that the app hands INIT_GAME on to the game and opens web and store links as view
 * intents.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.valvifen.game.networkchess.android.JNIHandler.HANDLER_MESSAGE;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void initGameStartsTheGameOnTheGlQueue() {
		// Posted without idling, to show that the call waits on the looper.
		AppActivity.postMessage(HANDLER_MESSAGE.INIT_GAME.ordinal(), null);
		assertTrue(nativeCalls().isEmpty());
		idle();
		// gameStart() reaches the log only after the looper runs the queued GL event.
		assertEquals("[gameStart()]", nativeCalls().toString());
	}

	@Test
	public void linksOpenTheWebAndTheStorePage() {
		post(HANDLER_MESSAGE.OPEN_WEB, "https://example.com/rules");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://example.com/rules"), web.getData());

		// getNextStartedActivity takes started intents off in order, so the store intent is the
		// next one.
		post(HANDLER_MESSAGE.OPEN_UPDATE_PAGE, null);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.valvifen.bluetoothchess"), store.getData());
	}
}
