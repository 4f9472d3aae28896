/*
 * Owns the ad's MediaPlayer and drives it. onCreate prepares the video asynchronously; onPrepared
 * starts it, sends the start tracking URL and begins polling the position every 250 ms through the
 * handler. Completion, errors and pauses stop that polling. Because the instance is retained, the
 * player survives rotation, and onResume reattaches it to the newly inflated surface. The surface
 * callbacks attach or detach the display, and every state change and position goes to the current
 * PlayerListener, which must be set before preparation finishes.
 */
package com.bridano.sdkandroid.extensions;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bridano.sdkandroid.core.TrackingRequester;

import java.io.IOException;

/**
 * Headless fragment that owns the MediaPlayer. It is retained, so playback goes on while the
 * player screen is recreated, and reports to the current PlayerListener.
 */
public class PlayerWorkerFragment extends Fragment implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback,
		View.OnClickListener, Runnable {
	private static final int UPDATE_INTERVAL_MS = 250;
	/**
	 * Created with the fragment, so its posts run on that thread. The fragment itself is the
	 * posted Runnable, which lets removeCallbacks(this) cancel any pending update.
	 */
	private final Handler handler = new Handler();
	private MediaPlayer mediaPlayer;
	private PlayerListener listener;
	/**
	 * Guards togglePlayback, because starting or pausing before preparation would put MediaPlayer
	 * in an invalid state.
	 */
	private boolean prepared;

	public static PlayerWorkerFragment newInstance(String videoPath, String startTrackingUrl) {
		PlayerWorkerFragment fragment = new PlayerWorkerFragment();
		Bundle args = new Bundle();
		args.putString("videoPath", videoPath);
		args.putString("startTrackingUrl", startTrackingUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps this object, and so mediaPlayer, across configuration changes, so this
		// setup runs only once.
		setRetainInstance(true);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(getArguments().getString("videoPath"));
			// Asynchronous so the main thread is not blocked; onPrepared carries the flow on from
			// here.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			listener.onPlayerError();
		}
	}

	/**
	 * Shows the video on the player layout's surface, which is new after each recreation. In
	 * landscape a tap on it toggles the controls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SurfaceView surface = (SurfaceView) getActivity().findViewById(getResources().getIdentifier("vc__player_surface", "id", getActivity().getPackageName()));
		if (surface != null) {
			// The surface is looked up among the activity's views. If the layout has no such view,
			// the video gets no display.
			surface.getHolder().addCallback(this);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				surface.setOnClickListener(this);
			}
		}
	}

	/**
	 * Leaving the activity pauses playback; a configuration change does not.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// isChangingConfigurations is true during rotation, so playback continues across it.
		// mediaPlayer is null after release.
		if (!getActivity().isChangingConfigurations() && mediaPlayer != null && mediaPlayer.isPlaying()) {
			togglePlayback();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A retained fragment is destroyed only when its activity really ends, so this is where
		// the player is released.
		release();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		listener.setPlayerReady(true);
		player.start();
		TrackingRequester.send(getArguments().getString("startTrackingUrl"), PlayerWorkerFragment.class.getSimpleName());
		listener.onPlayerStateChanged(1);
		// post runs the first update at once, and run then reschedules itself.
		handler.post(this);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Stops polling so that no position update follows onVideoEnded.
		handler.removeCallbacks(this);
		listener.onVideoEnded();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		handler.removeCallbacks(this);
		listener.onPlayerError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Reports the position while playing.
	 */
	@Override
	public void run() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			listener.onTimeUpdate(mediaPlayer.getCurrentPosition());
			// Stops rescheduling on its own once playback halts. At 250 ms, a 20 s video yields
			// about 80 updates.
			handler.postDelayed(this, UPDATE_INTERVAL_MS);
		}
	}

	/**
	 * Pauses (state 0) or resumes (state 1) a prepared video.
	 */
	public void togglePlayback() {
		if (mediaPlayer == null || !prepared) {
			return;
		}
		// Cleared first so that resuming never leaves two update chains running.
		handler.removeCallbacks(this);
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			listener.onPlayerStateChanged(0);
		} else {
			mediaPlayer.start();
			listener.onPlayerStateChanged(1);
			handler.post(this);
		}
	}

	public void release() {
		handler.removeCallbacks(this);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulled so that later callbacks, which check mediaPlayer, skip the released player.
			mediaPlayer = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Reports position 0 once the player has been released.
		listener.onControlsToggled(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			// Detaches the display so the player stops rendering into a surface that is being
			// destroyed.
			mediaPlayer.setDisplay(null);
		}
	}
}
