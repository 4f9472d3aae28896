/*
 * Callbacks from PlayerWorkerFragment to whichever screen is registered through its setListener.
 */
package com.bridano.sdkandroid.extensions;

/**
 * What PlayerWorkerFragment reports to the player screen. Positions are in milliseconds.
 */
public interface PlayerListener {
	/**
	 * 1 when playing, 0 when paused.
	 */
	void onPlayerStateChanged(int state);

	void onPlayerError();

	void onControlsToggled(int currentPositionMs);

	void onUserCancel();

	void onVideoEnded();

	void onTimeUpdate(int currentPositionMs);

	/**
	 * Called with true once the video is prepared, just before it starts.
	 */
	void setPlayerReady(boolean ready);
}
