/*
 * Sends tracking pings through one background thread, so requests go out in the order send was
 * called and never block the caller. Only the response code is read, and nothing is retried.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking pings as HTTP GETs, one after the other, off the main thread.
 */
public class TrackingRequester {
	/**
	 * A single thread, so pings queue up and run one at a time for the life of the process.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Logs the URL under the tag and sends it. A null URL sends nothing; a failed request is
	 * logged and never thrown.
	 */
	public static void send(final String url, final String tag) {
		if (url == null) {
			return;
		}
		Log.i(tag, "Tracking " + url);
		EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// getResponseCode performs the request. Connecting and reading are each
					// bounded by 10 s.
					int code = connection.getResponseCode();
					connection.disconnect();
					Log.d(tag, code + " " + url);
				} catch (Exception e) {
					Log.w(tag, "Failed " + url + ": " + e);
				}
			}
		});
	}
}
