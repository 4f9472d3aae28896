/*
 * Singleton shared by the SDK screens and the host app. It holds a session created once with the
 * manager, and the result status that LandingFragment sets and the host reads after the activity
 * ends. openWebView chooses how a click-through opens from the campaign's redirect mode.
 */
package com.bridano.sdkandroid.extensions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridano.sdkandroid.core.Campaign.RedirectMode;

import java.util.UUID;

/**
 * The SDK's state for the host app: its version, the session, and how the last ad ended.
 */
public class SdkManager {
	private static final String SDK_VERSION = "1.0.0";
	private static SdkManager instance;
	/**
	 * Made together with the singleton, so its id stays the same for the life of the process.
	 */
	private final Session session = new Session();
	private String resultStatus;

	public static synchronized SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}

	public String getSdkVersion() {
		return SDK_VERSION;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * OK, CANCEL or ERROR, read by the host app once the activity has finished.
	 */
	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	/**
	 * Opens a click-through: in the SDK's web view over the calling fragment, on the back stack,
	 * or in the device's browser.
	 */
	public static void openWebView(FragmentActivity activity, Fragment fragment, RedirectMode redirectMode, String url, Bundle args) {
		// The web view gets only args, so the URL must be in them under "urlWebview"; url itself
		// is used only for the browser.
		if (redirectMode == RedirectMode.WEBVIEW) {
			WebViewFragment webView = new WebViewFragment();
			webView.setArguments(args);
			// hide together with addToBackStack lets back undo the whole transaction, which
			// removes the web view and shows the fragment again.
			activity.getSupportFragmentManager().beginTransaction()
			.hide(fragment)
			.add(activity.getResources().getIdentifier("vc__container", "id", activity.getPackageName()), webView)
			.addToBackStack(null)
			.commit();
		} else {
			// Throws ActivityNotFoundException when no app can handle the URL.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * One run of the SDK, with a random id.
	 */
	public static class Session {
		private final String id = UUID.randomUUID().toString();

		public String getId() {
			return id;
		}
	}
}
