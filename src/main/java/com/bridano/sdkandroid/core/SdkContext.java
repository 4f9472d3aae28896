/*
 * Process-wide holder for the host's Context and Configuration. getInstance lazily creates one
 * shared instance. init must run before EventTracker or SdkSettings.resolveTrackingUrl reads the
 * configuration, since getConfiguration returns null until then.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

/**
 * What the host app gives the SDK once at start-up: its Context and its Configuration.
 */
public class SdkContext {
	private static SdkContext instance;
	private Context context;
	private Configuration configuration;

	/**
	 * Synchronized so that two threads racing on first use still share one instance.
	 */
	public static synchronized SdkContext getInstance() {
		if (instance == null) {
			instance = new SdkContext();
		}
		return instance;
	}

	public void init(Context context, Configuration configuration) {
		// Keeps the application context, which lives as long as the process, rather than an
		// Activity that may be destroyed.
		this.context = context.getApplicationContext();
		this.configuration = configuration;
	}

	public Context getContext() {
		return context;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * The host app's key and the URL that EventTracker sends its events to.
	 */
	public static class Configuration {
		private final String appKey, eventTrackerUrl;

		public Configuration(String appKey, String eventTrackerUrl) {
			this.appKey = appKey;
			this.eventTrackerUrl = eventTrackerUrl;
		}

		public String getAppKey() {
			return appKey;
		}

		public String getEventTrackerUrl() {
			return eventTrackerUrl;
		}
	}
}
