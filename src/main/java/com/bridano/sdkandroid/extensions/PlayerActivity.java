/*
 * Activity that hosts the player screen in its container and routes back presses. The
 * PlayerFragment is added only on first creation, because after recreation the fragment manager
 * restores it under PLAYER_TAG. onBackPressed uses that same tag to find it again.
 */
package com.bridano.sdkandroid.extensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.SdkSettings;

/**
 * Hosts the ad: starts PlayerFragment for the Campaign and SdkSettings of its Intent's extras
 * "campaign" and "settings".
 */
public class PlayerActivity extends FragmentActivity {
	private static final String PLAYER_TAG = "playerFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("vc__activity_player", "layout", getPackageName()));
		// Adding the fragment again on recreation would stack a second player over the restored
		// one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
			.add(getResources().getIdentifier("vc__container", "id", getPackageName()),
					PlayerFragment.newInstance((Campaign) getIntent().getSerializableExtra("campaign"),
							(SdkSettings) getIntent().getSerializableExtra("settings")), PLAYER_TAG)
			.commit();
		}
	}

	/**
	 * Back on the player cancels the ad; elsewhere it goes back as usual.
	 */
	@Override
	public void onBackPressed() {
		Fragment player = getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
		// Only a visible player cancels the ad. When SdkManager.openWebView has hidden the player
		// behind the web view, the default back pops that transaction and shows the player again.
		if (player != null && player.isVisible()) {
			((PlayerListener) player).onUserCancel();
		} else {
			super.onBackPressed();
		}
	}
}
