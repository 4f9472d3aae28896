/*
 * Turns volume broadcasts into mute and unmute pings for one campaign. It compares the new and
 * previous music-stream volumes and picks the matching event's URL. It then fills the URL's macros
 * through SdkSettings and hands it to TrackingRequester.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.bridano.sdkandroid.core.Campaign.TrackingEvent;

/**
 * Tracks the music stream going silent (mute) and coming back from silence (unmute), from
 * android.media.VOLUME_CHANGED_ACTION broadcasts.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {
	private final Campaign campaign;
	private final SdkSettings settings;

	public VolumeChangeReceiver(Campaign campaign, SdkSettings settings) {
		this.campaign = campaign;
		this.settings = settings;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other streams, such as ring, are ignored, and a missing stream type reads as -1.
		if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC) {
			return;
		}
		int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
		int previous = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
		TrackingEvent event = null;
		// Only crossings to or from zero count: 5 to 0 mutes, 0 to 3 unmutes, and 5 to 3 sends
		// nothing.
		if (volume == 0 && previous > 0) {
			event = TrackingEvent.AdVideoVolumeMute;
		} else if (volume > 0 && previous == 0) {
			event = TrackingEvent.AdVideoVolumeUnmute;
		}
		if (event != null) {
			// A campaign with no URL for the event gives null, which resolveTrackingUrl and send
			// both pass through without making a request.
			TrackingRequester.send(settings.resolveTrackingUrl(campaign.getTrackingUrl(event), campaign),
					VolumeChangeReceiver.class.getSimpleName());
		}
	}
}
