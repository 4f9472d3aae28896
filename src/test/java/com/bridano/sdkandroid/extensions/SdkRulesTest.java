/*
 * Checks branches of SdkSettings and TrackingRequester on their own, without the player screen:
 * macro replacement with URL encoding, tracking URL resolution, the English fallback for strings,
 * and the skipped or failed send.
 */
package com.bridano.sdkandroid.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.Campaign.TrackingEvent;
import com.bridano.sdkandroid.core.SdkContext;
import com.bridano.sdkandroid.core.SdkSettings;
import com.bridano.sdkandroid.core.TrackingRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Locale;

/**
 * The settings' and the requester's rules that have branches of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
	@Test
	public void replacesMacrosUrlEncoded() throws Exception {
		SdkContext.getInstance().init(RuntimeEnvironment.getApplication(), new SdkContext.Configuration("key 1", null));
		SdkSettings settings = new SdkSettings(PlayerExample.stub("settings.json"));
		// A null template gives null and an empty one stays empty, whatever the other arguments.
		assertNull(settings.replaceMacros(null, null, null, 35, null));
		assertEquals("", settings.replaceMacros("", null, null, 35, null));
		// Values are form-encoded: "a b&c" becomes "a+b%26c" and the app key "key 1" becomes
		// "key+1".
		assertEquals("a+b%26c/key+1/35/Pixel+8", settings.replaceMacros("[X]/[APPKEY]/[OSVERSION]/[DEVICEMODEL]",
				Collections.<String, Object>singletonMap("[X]", "a b&c"), SdkContext.getInstance(), 35, "Pixel 8"));
		Campaign campaign = new Campaign(PlayerExample.stub("campaign.json"));
		assertEquals("http://127.0.0.1:8089/AdVideoProgress10?c=CMP-42",
				settings.resolveTrackingUrl(campaign.getTrackingUrl(TrackingEvent.AdVideoProgressXX, "10"), campaign));
		// The campaign has no progress URL for 20, so resolving it gives null.
		assertNull(settings.resolveTrackingUrl(campaign.getTrackingUrl(TrackingEvent.AdVideoProgressXX, "20"), campaign));
	}

	@Test
	public void fallsBackToEnglish() throws Exception {
		SdkSettings settings = new SdkSettings(PlayerExample.stub("settings.json"));
		// The default locale is global. Strings come from French here, and German, with no entry,
		// falls back to English.
		Locale.setDefault(Locale.FRENCH);
		assertEquals("Continuer", settings.getLocalizedString("android_player_button_continue"));
		Locale.setDefault(Locale.GERMAN);
		assertEquals("Continue", settings.getLocalizedString("android_player_button_continue"));
	}

	@Test
	public void logsAFailedSendAndSkipsANullUrl() throws Exception {
		TrackingRequester.send(null, "T");
		TrackingRequester.send("http://127.0.0.1:9/x", "T");
		// Sends run off the test thread, so the log is polled for at most 100 × 50 ms, that is 5
		// s.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("T").size() < 2; i++) {
			Thread.sleep(50);
		}
		// The null URL logs nothing, so the first line is the attempted URL and the second is the
		// failure.
		assertEquals("Tracking http://127.0.0.1:9/x", ShadowLog.getLogsForTag("T").get(0).msg);
		assertEquals(2, ShadowLog.getLogsForTag("T").size());
	}
}
