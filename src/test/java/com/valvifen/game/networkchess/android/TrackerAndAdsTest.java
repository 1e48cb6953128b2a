/*
 * Checks that the analytics and ad messages posted by the game reach the app's tracker and its two
 * interstitial ads, through the entries logged under Analytics and Ads.
 */
package com.valvifen.game.networkchess.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.valvifen.game.networkchess.android.JNIHandler.HANDLER_MESSAGE;

import org.cocos2dx.cpp.AppTest;
import org.cocos2dx.cpp.ApplicationController;
import org.cocos2dx.cpp.ApplicationController.TrackerName;
import org.junit.Test;

public class TrackerAndAdsTest extends AppTest {
	@Test
	public void trackerMessagesSendAScreenViewAndAnEvent() {
		post(HANDLER_MESSAGE.TRACKER_SCREEN_VIEW, "Lobby");
		post(HANDLER_MESSAGE.TRACKER_EVENT, new String[] {"game", "resign"});
		// The event hit still carries the screen name from the earlier screen view, because both
		// are sent on the same tracker.
		assertEquals("[send {&cd=Lobby, &t=screenview, &tid=YOUR_ANALYTICS_PROPERTY_ID}, "
				+ "send {&cd=Lobby, &ea=resign, &ec=game, &t=event, &tid=YOUR_ANALYTICS_PROPERTY_ID}]",
				logs("Analytics").toString());
		ApplicationController app = (ApplicationController) activity.getApplication();
		// Two lookups of the same TrackerName return the same tracker object.
		assertSame(app.getTracker(TrackerName.APP_TRACKER), app.getTracker(TrackerName.APP_TRACKER));
	}

	@Test
	public void adMessagesShowTheirOwnAd() {
		post(HANDLER_MESSAGE.INTER_AD, null);
		post(HANDLER_MESSAGE.COIN_AD, null);
		assertEquals("[show YOUR_INTER_AD_UNIT_ID, show YOUR_COIN_AD_UNIT_ID]", logs("Ads").toString());
	}
}
