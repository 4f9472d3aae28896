/*
 * Drives the player screen end to end in Robolectric: each test starts the activity from the stub
 * campaign and a shadow video of a given length, then advances the main looper clock, clicks views
 * or sends broadcasts. Results are read back from the views, from the fragment manager, from
 * SdkManager's result status, and from tracking pings recovered from the log. The test helpers
 * find views and drawables by resource name, so they depend on a running activity and only work
 * after start has run.
 */
package com.bridano.sdkandroid.extensions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridano.sdkandroid.core.SdkContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the player screen, through the activity as PlayerExample starts it. The stubs'
 * campaign has 10 s guaranteed of a 20 s video, a banner, and controls hidden after 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
	/**
	 * Reloaded before every test, so a test can put or remove keys before calling start without
	 * affecting other tests.
	 */
	private JSONObject campaign;
	private ActivityController<PlayerActivity> controller;
	private PlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		campaign = PlayerExample.stub("campaign.json");
	}

	/**
	 * The shadow video has no preparation delay, so it is ready as soon as the activity starts.
	 */
	private void start(int videoMs) throws Exception {
		start(new MediaInfo(videoMs, 0));
	}

	private void start(MediaInfo video) throws Exception {
		// The controller is kept so that keepsPlayingAfterRecreation can recreate the same
		// activity.
		controller = PlayerExample.start(campaign, video);
		activity = controller.get();
	}

	/**
	 * Moves the main looper's clock forward and runs everything due by then, including the shadow
	 * player's progress. This is the only way shown here for playback time to pass.
	 */
	private void play(int ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The caller's declared type fixes T, so a name bound to another widget type fails with a
	 * ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T view(String name) {
		return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id they were inflated from, not by instance.
	 */
	private int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private int res(String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	private PlayerFragment player() {
		return (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("playerFragment");
	}

	/** The pings sent so far, as logged: their resolved URLs. */
	private List<String> pings() {
		List<String> urls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("Tracking ")) {
				// Nine characters is the length of the "Tracking " prefix, space included.
				urls.add(item.msg.substring(9));
			}
		}
		return urls;
	}

	private int count(String event) {
		int n = 0;
		for (String url : pings()) {
			// Matching "/event?" keeps similar names apart: "/AdVideoComplete?" is not found
			// inside "/AdVideoGuaranteedComplete?" because the slash must come right before the
			// name.
			n += url.contains("/" + event + "?") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void opensThePlayer() throws Exception {
		start(20000);
		assertEquals(1, count("AdImpression"));
		assertTrue(pings().contains("http://127.0.0.1:8089/AdImpression?c=CMP-42"));
		assertEquals("Watch the video", text("vc__player_txtview_header_txt"));
		assertEquals("Continue", text("vc__include_bottom_continue_button"));
		assertEquals("You can now continue", text("vc__footer_continue_textview"));
		assertEquals("10", text("vc__include_bottom_text_view_timer"));
		assertFalse(view("vc__include_bottom_continue_button").isEnabled());
		// The cached ad_720p.mp4 plays for the campaign's ad_1080p.mp4.
		assertTrue(pings().get(1).contains("/AdVideoStart?"));
		// Ping 0 is the impression, so playback start and play follow it in that order.
		assertTrue(pings().get(2).contains("/AdVideoPlay?"));
		assertEquals(res("vc__pause"), drawable(view("vc__include_bottom_imgbtn_play")));
	}

	@Test
	public void tracksProgressOnceEach() throws Exception {
		// At 6 s of the 10 s guaranteed period, the countdown reads 10 - 6 = 4.
		start(20000);
		play(6000);
		assertEquals(6000, ((ProgressBar) view("vc__include_bottom_progressbar")).getProgress());
		assertEquals("4", text("vc__include_bottom_text_view_timer"));
		// At 12 s: 10% of 20 s (2 s), the first quartile (5 s) and the midpoint (10 s) have
		// passed. The guaranteed marks of 40% (4 s) and the three quartiles of 10 s have also
		// passed. The video's third quartile (15 s) has not.
		play(6000);
		for (String event : new String[] { "AdVideoProgress10", "AdVideoFirstQuartile", "AdVideoMidpoint",
				"AdVideoGuaranteedProgress40", "AdVideoGuaranteedFirstQuartile", "AdVideoGuaranteedMidpoint",
				"AdVideoGuaranteedThirdQuartile" }) {
			assertEquals(event, 1, count(event));
		}
		assertEquals(0, count("AdVideoThirdQuartile"));
	}

	@Test
	public void completesTheGuaranteedPeriod() throws Exception {
		start(20000);
		// 10.5 s is just past the 10 s guaranteed period.
		play(10500);
		assertEquals(1, count("AdVideoGuaranteedComplete"));
		assertTrue(view("vc__include_bottom_continue_button").isEnabled());
		for (String gone : new String[] { "vc__include_bottom_text_view_timer", "vc__include_bottom_timer", "vc__include_bottom_progressbar" }) {
			assertEquals(View.GONE, view(gone).getVisibility());
		}
		assertEquals(View.VISIBLE, view("vc__footer_continue_textview").getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void completesTheGuaranteedPeriodInLandscape() throws Exception {
		// Without a click URL, the detail image button stays but sends no click-through ping.
		campaign.remove("clickUrl");
		start(20000);
		play(5000);
		// Playback is paused first, so the clock stops advancing. The guaranteed end is therefore
		// driven by calling onTimeUpdate directly.
		view("vc__include_bottom_imgbtn_play").performClick();
		player().onTimeUpdate(10500);
		assertEquals(View.GONE, view("vc__fragment_footer_layout_base").getVisibility());
		assertEquals(View.VISIBLE, view("vc__include_bottom_detail_image_button").getVisibility());
		assertEquals(View.VISIBLE, view("vc__include_landscape_imgbtn_play").getVisibility());
		view("vc__include_bottom_detail_image_button").performClick();
		assertEquals(0, count("AdPlayerClickThruMainRedirect"));
	}

	@Test
	public void playsAndPauses() throws Exception {
		start(20000);
		ImageView playButton = view("vc__include_bottom_imgbtn_play");
		// Pausing sends AdVideoPause and shows the play icon. The next 3 s of idling must not
		// reach the 2 s progress mark.
		playButton.performClick();
		assertEquals(1, count("AdVideoPause"));
		assertEquals(res("vc__play"), drawable(playButton));
		play(3000);
		assertEquals(0, count("AdVideoProgress10"));
		playButton.performClick();
		// Resuming sends a second AdVideoPlay after the one from opening. Only then does time
		// count toward 10%.
		assertEquals(2, count("AdVideoPlay"));
		assertEquals(res("vc__pause"), drawable(playButton));
		play(3000);
		assertEquals(1, count("AdVideoProgress10"));
	}

	@Test
	@Config(qualifiers = "land")
	public void hidesTheControlsInLandscape() throws Exception {
		start(20000);
		// In landscape, a tap on the surface toggles the controls. The first tap hides them and
		// the second shows them again.
		view("vc__player_surface").performClick();
		assertTrue(player().controlsHidden);
		view("vc__player_surface").performClick();
		assertEquals(View.VISIBLE, view("vc__footer_fragment_player").getVisibility());
		// 3.5 s exceeds the 3 s auto-hide delay.
		play(3500);
		assertTrue(player().controlsHidden);
		// The clock now reaches about 11.5 s, past the 10 s guaranteed period. After that, shown
		// controls must stay shown beyond 3 s.
		play(8000);
		view("vc__player_surface").performClick();
		play(4000);
		assertFalse(player().controlsHidden);
	}

	@Test
	@Config(qualifiers = "land")
	public void keepsTheControlsWhenAutoHideIsDisabled() throws Exception {
		// With auto-hide off, controls shown by the second tap stay through 5 s, longer than the 3
		// s delay.
		campaign.put("autoHideDisabled", true);
		start(20000);
		view("vc__player_surface").performClick();
		view("vc__player_surface").performClick();
		play(5000);
		assertFalse(player().controlsHidden);
	}

	@Test
	public void endsEarlyVideoWithThumbnail() throws Exception {
		// The 8 s video is shorter than the 10 s guaranteed period. Reaching its end must send
		// both the guaranteed and the plain completion exactly once.
		start(8000);
		play(9000);
		assertEquals(1, count("AdVideoGuaranteedComplete"));
		assertEquals(1, count("AdVideoComplete"));
		ImageView thumbnail = view("vc__player_video_thumbnail");
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		// The end thumbnail is scaled to the display width.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), thumbnail.getDrawable().getIntrinsicWidth());
		view("vc__include_bottom_imgbtn_play").performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(landing().isVisible());
	}

	@Test
	public void opensLandingAtTheEndWithAutoLanding() throws Exception {
		campaign.put("autoLanding", true);
		start(20000);
		// 21 s passes the 20 s end, so the landing page opens without a click.
		play(21000);
		assertTrue(landing().isVisible());
	}

	private Fragment landing() {
		return activity.getSupportFragmentManager().findFragmentByTag("landingFragment");
	}

	@Test
	public void continuesToTheLandingPage() throws Exception {
		start(20000);
		// The continue button is enabled only after the guaranteed period, hence the 10.5 s wait.
		play(10500);
		view("vc__include_bottom_continue_button").performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(pings().contains(SdkContext.getInstance().getConfiguration().getEventTrackerUrl()
				+ "?category=VIEWLANDING&appKey=demo-app&sessionId=" + SdkManager.getInstance().getSession().getId()));
		assertEquals(1, count("AdVideoGuaranteedValidate"));
		assertTrue(landing().isVisible());
		assertFalse(player().isAdded());
		// The landing replaced the player through one back stack transaction.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// Reaching 16.5 s passes the 15 s third quartile. No ping proves playback stopped when the
		// landing opened.
		play(6000);
		assertEquals(0, count("AdVideoThirdQuartile"));
		Button close = view("vc__landing_close_button");
		assertEquals("Close", close.getText());
		close.performClick();
		assertEquals("OK", SdkManager.getInstance().getResultStatus());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void clicksThroughToTheWebView() throws Exception {
		start(20000);
		// The campaign has a banner, so the click-through uses the image button and the text
		// button stays gone.
		assertEquals(View.GONE, view("vc__include_bottom_detail_button").getVisibility());
		view("vc__include_bottom_detail_image_button").performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(1, count("AdPlayerClickThruMainRedirect"));
		Fragment web = activity.getSupportFragmentManager().findFragmentById(activity.getResources().getIdentifier("vc__container", "id", activity.getPackageName()));
		// Campaign macros are resolved in the URL passed to the web view.
		assertEquals("https://www.example.com/offer?c=CMP-42&o=Portrait", web.getArguments().getString("urlWebview"));
		assertTrue(web.isVisible() && !player().isVisible());
	}

	@Test
	public void clicksThroughToAnotherScheme() throws Exception {
		// Without a banner, the text detail button is shown instead.
		campaign.remove("banner");
		campaign.put("clickUrl", "market://details?id=[CAMPAIGNCODE]");
		start(20000);
		Button detail = view("vc__include_bottom_detail_button");
		assertEquals("Learn more", detail.getText());
		detail.performClick();
		assertEquals(1, count("AdPlayerClickThruMainRedirect"));
		// A non-web scheme is handed to the system as an ACTION_VIEW intent, with [CAMPAIGNCODE]
		// replaced by CMP-42.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=CMP-42", intent.getDataString());
	}

	@Test
	public void endsOnPlayerError() throws Exception {
		MediaInfo video = new MediaInfo(20000, 0);
		// The shadow player fails 2 s into playback, and 3 s of idling goes past that point.
		video.scheduleErrorAtOffset(2000, 1, 0);
		start(video);
		play(3000);
		// The analytics error event is the second-to-last ping; the campaign's AdError ping
		// follows it.
		assertTrue(pings().get(pings().size() - 2).contains("?category=ERROR&action=Error&appKey=demo-app-key&label=1505+%3A+Player+error&value="));
		assertEquals(1, count("AdError"));
		// On error, the cached video and the campaign's banner folder are deleted.
		assertFalse(new File(activity.getFilesDir(), "ad_720p.mp4").exists());
		assertFalse(new File(activity.getFilesDir(), "banners/CMP-42").exists());
		assertEquals("ERROR", SdkManager.getInstance().getResultStatus());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelsOnBack() throws Exception {
		start(20000);
		activity.onBackPressed();
		assertEquals(1, count("AdUserCancel"));
		assertEquals("CANCEL", SdkManager.getInstance().getResultStatus());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tracksMuteAndUnmute() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Only this test receives pings over real HTTP, on the port the campaign's tracking URLs
		// use. The server is stopped in finally even when an assertion fails.
		HttpServer server = PlayerExample.trackingServer(received);
		try {
			campaign.getJSONObject("trackingUrls").put("AdVideoVolumeMute", "http://127.0.0.1:8089/mute")
					.put("AdVideoVolumeUnmute", "http://127.0.0.1:8089/unmute");
			start(20000);
			// The volume goes from 5 to 0, then from 0 to 4, giving a mute and then an unmute.
			volume(0, 5);
			volume(4, 0);
			List<String> paths = new ArrayList<String>();
			// Paths are collected until /unmute arrives, or until 5 s pass with nothing received,
			// so the test cannot hang.
			for (String path; !paths.contains("/unmute") && (path = received.poll(5, TimeUnit.SECONDS)) != null;) {
				paths.add(path);
			}
			assertTrue(paths.indexOf("/mute") >= 0 && paths.indexOf("/mute") < paths.indexOf("/unmute"));
		} finally {
			server.stop(0);
		}
	}

	private void volume(int value, int previous) {
		// The broadcast carries the same extras the system volume broadcast uses, and idling
		// delivers it to the registered receiver.
		activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value)
				.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void keepsPlayingAfterRecreation() throws Exception {
		start(20000);
		play(2000);
		// The worker fragment must survive recreation as the same instance and keep playback
		// going.
		Fragment worker = activity.getSupportFragmentManager().findFragmentByTag("player_worker_fragment");
		activity = controller.recreate().get();
		play(2000);
		// Recreation must not send a second impression.
		assertEquals(1, count("AdImpression"));
		assertEquals(worker, activity.getSupportFragmentManager().findFragmentByTag("player_worker_fragment"));
		assertEquals(res("vc__pause"), drawable(view("vc__include_bottom_imgbtn_play")));
		// 2 s before and 2 s after recreation add up to 4000 on the progress bar.
		assertEquals(4000, ((ProgressBar) view("vc__include_bottom_progressbar")).getProgress());
		// The clock reaches 21 s, past the 20 s end, so the recreated screen must still show the
		// end thumbnail.
		play(17000);
		activity = controller.recreate().get();
		assertEquals(View.VISIBLE, view("vc__player_video_thumbnail").getVisibility());
	}

	@Test
	public void appliesTheCampaignColours() throws Exception {
		start(20000);
		TextView continueText = view("vc__footer_continue_textview");
		Button continueButton = view("vc__include_bottom_continue_button");
		Button detail = view("vc__include_bottom_detail_button");
		assertEquals(Color.rgb(255, 235, 59), ((TextView) view("vc__player_txtview_header_txt")).getCurrentTextColor());
		assertEquals(Color.rgb(129, 212, 250), continueText.getCurrentTextColor());
		assertEquals(0.8f, continueText.getAlpha(), 0.001f);
		assertEquals(Color.rgb(38, 50, 56), ((ColorDrawable) view("vc__player_relative_layout").getBackground()).getColor());
		assertEquals(Color.rgb(46, 125, 50), ((ColorDrawable) continueButton.getBackground()).getColor());
		assertEquals(Color.WHITE, continueButton.getCurrentTextColor());
		assertEquals(Color.rgb(106, 27, 154), ((ColorDrawable) detail.getBackground()).getColor());
		// Only the detail button's text colour is checked against black, not against a value.
		assertTrue(detail.getCurrentTextColor() != Color.BLACK);
	}

	@Test
	@Config(qualifiers = "land")
	public void appliesTheBackgroundToTheLandscapeImages() throws Exception {
		start(20000);
		ImageView top = view("imageview_top_landing");
		assertEquals(Color.rgb(38, 50, 56), ((ColorDrawable) top.getBackground()).getColor());
		// In landscape, the top image takes the campaign background colour at 0.6 alpha.
		assertEquals(0.6f, top.getAlpha(), 0.001f);
	}
}
