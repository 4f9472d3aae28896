/*
 * Builds an event URL from the configured tracker URL plus the non-null arguments, then hands it
 * to TrackingRequester, which sends it off the main thread.
 */
package com.bridano.sdkandroid.core;

/**
 * Sends SDK events to the event tracker URL of the host's Configuration.
 */
public class EventTracker {
	public enum TrackingCategory { ERROR, VIEWLANDING }

	public enum TrackingAction { Error }

	/**
	 * The non-null arguments go as URL-encoded query parameters.
	 */
	public static void track(TrackingCategory category, TrackingAction action, String appKey,
			String label, String value, String sessionId) {
		StringBuilder url = new StringBuilder(SdkContext.getInstance().getConfiguration().getEventTrackerUrl());
		String[] names = { "category", "action", "appKey", "label", "value", "sessionId" };
		Object[] values = { category, action, appKey, label, value, sessionId };
		// Uses "&" when the configured URL already has a query, so a base already holding "?x=1"
		// gets "&category=ERROR" next.
		char separator = url.indexOf("?") < 0 ? '?' : '&';
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				// Enums are written by their name. After the first parameter the separator is
				// always "&", and null values are skipped entirely.
				url.append(separator).append(names[i]).append('=').append(SdkSettings.encode(values[i]));
				separator = '&';
			}
		}
		TrackingRequester.send(url.toString(), EventTracker.class.getSimpleName());
	}
}
