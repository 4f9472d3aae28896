/*
 * Runnable that carries one position and, when run, passes it to the fragment's
 * onGuaranteedComplete.
 */
package com.bridano.sdkandroid.extensions;

/**
 * Ends the guaranteed period once the position has passed it.
 */
class OverTimeUpdateTask implements Runnable {
	private final PlayerFragment fragment;
	private final int position;

	OverTimeUpdateTask(PlayerFragment fragment, int position) {
		this.fragment = fragment;
		this.position = position;
	}

	@Override
	public void run() {
		fragment.onGuaranteedComplete(position);
	}
}
