/*
 * Runnable that pushes one position to the fragment's progress bar, circle and timer, and to its
 * guaranteed-progress tracking.
 */
package com.bridano.sdkandroid.extensions;

/**
 * Shows a position inside the guaranteed duration, which is the progress bar's max: the bar, the
 * circle and the timer count down the time left.
 */
class ProgressUpdateTask implements Runnable {
	private final PlayerFragment fragment;
	private final int position;

	ProgressUpdateTask(PlayerFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void run() {
		int left = fragment.progressBar.getMax() - position;
		fragment.progressBar.setProgress(position);
		fragment.circleTimer.setProgress(left);
		// Rounds seconds up: 4500 ms left shows 5, 1 ms shows 1, and 0 shows 0.
		fragment.timerText.setText(String.valueOf((left + 999) / 1000));
		fragment.trackGuaranteedProgress(position);
	}
}
