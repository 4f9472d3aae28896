/*
 * Runnable holding a PlayerFragment. When the fragment's controlsHidden flag is false, it calls
 * toggleControls(0).
 */
package com.bridano.sdkandroid.extensions;

/**
 * Auto-hide: hides the controls when they are showing.
 */
class AutoHideTask implements Runnable {
	private final PlayerFragment fragment;

	AutoHideTask(PlayerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (!fragment.controlsHidden) {
			fragment.toggleControls(0);
		}
	}
}
