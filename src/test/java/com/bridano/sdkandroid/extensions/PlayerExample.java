/*
 * Runs the whole player under Robolectric as a host app would. start prepares the SDK context and
 * copies the stub video and images to where CampaignAssets reads them. It then tells
 * ShadowMediaPlayer the video's length and launches PlayerActivity. playsTheAd runs a local HTTP
 * server for the tracking pings, advances the main looper past the video's end and prints the
 * timer and continue button state; the outcome is printed, not asserted.
 */
package com.bridano.sdkandroid.extensions;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.SdkContext;
import com.bridano.sdkandroid.core.SdkSettings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the player as a host app would, with what the ad server delivered from stubs/, under
 * Robolectric: {@code mvn -q test -Dtest=PlayerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	/**
	 * 20 s, used both as the shadow player's duration and to size how far the looper is advanced.
	 */
	static final int VIDEO_MS = 20000;

	static JSONObject stub(String name) throws Exception {
		// Stubs are read from a "stubs" folder relative to the working directory.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", name)), "UTF-8"));
	}

	/**
	 * The host's part: SdkContext, the cached files, the video's duration, then the activity
	 * with the campaign and the stubs' settings.
	 */
	static ActivityController<PlayerActivity> start(JSONObject campaign, ShadowMediaPlayer.MediaInfo video) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Must come before the activity starts, because tracking reads this configuration.
		SdkContext.getInstance().init(context, new SdkContext.Configuration("demo-app-key", "http://127.0.0.1:8089/event"));
		// Named with a resolution suffix, like the cached videos that CampaignAssets matches.
		File cached = new File(context.getFilesDir(), "ad_720p.mp4");
		copy("ad_720p.mp4", cached);
		// Images sit at "<type>/<campaign code>", the path that CampaignAssets.loadImage reads.
		copy("banner.png", new File(context.getFilesDir(), "banners/" + campaign.getString("campaignCode")));
		copy("thumbnail.png", new File(context.getFilesDir(), "thumbnails/" + campaign.getString("campaignCode")));
		// Registers, for this exact path, a duration of VIDEO_MS and a preparation delay of 0 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), video);
		Intent intent = new Intent(context, PlayerActivity.class)
				.putExtra("campaign", new Campaign(campaign))
				.putExtra("settings", new SdkSettings(stub("settings.json")));
		// setup drives create, start, resume and visible, so the worker fragment's onResume can
		// find the surface.
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// Runs the posted work, such as the fragment transaction and the prepare callback.
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/**
	 * The tracking server's stand-in, on the stubs' 127.0.0.1:8089: answers each ping and
	 * queues its path.
	 */
	static HttpServer trackingServer(final BlockingQueue<String> received) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		// Each request's path is queued. 204 with length -1 answers with no body.
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	static void copy(String stub, File to) throws Exception {
		to.getParentFile().mkdirs();
		// Files.copy throws if the target already exists.
		Files.copy(Paths.get("stubs", stub), to.toPath());
	}

	@Test
	public void playsTheAd() throws Exception {
		// Sends Android log output, including the tracking lines, to standard out.
		ShadowLog.stream = System.out;
		HttpServer server = trackingServer(new LinkedBlockingQueue<String>());
		try {
			PlayerActivity activity = start(stub("campaign.json"), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0)).get();
			// Advances the paused main looper one second past the video, so completion and all
			// position updates run.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 1000));
			// Gives the single tracking thread time to send its queued pings before the server
			// stops.
			Thread.sleep(500);
			TextView timer = activity.findViewById(activity.getResources().getIdentifier("vc__include_bottom_text_view_timer", "id", activity.getPackageName()));
			Button continueButton = activity.findViewById(activity.getResources().getIdentifier("vc__include_bottom_continue_button", "id", activity.getPackageName()));
			System.out.println("Timer: " + timer.getText() + (timer.isShown() ? "" : " (hidden)")
					+ "; continue enabled: " + continueButton.isEnabled());
		} finally {
			// Frees the port even when the run fails, so the next run can bind it.
			server.stop(0);
		}
	}
}
