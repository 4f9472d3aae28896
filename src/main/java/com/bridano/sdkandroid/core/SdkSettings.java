/*
 * Parses the server's settings JSON once into immutable lookups and offers the helpers the player
 * uses with them. Localized texts fall back to English key by key, and scheme checks ignore case.
 * resolveTrackingUrl gathers a campaign's macro values and passes them, with the device's SDK
 * level and model, to replaceMacros. encode is shared with EventTracker, so every value placed in
 * a URL is encoded the same way.
 */
package com.bridano.sdkandroid.core;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK settings the ad server sends: app id, controls hide delay (seconds), the click URL
 * schemes that open in the SDK's web view and the localized strings, by language then key.
 */
public class SdkSettings implements Serializable {
	private final String appId;
	private final int controlsHideDelay;
	private final HashSet<String> webviewSchemes = new HashSet<String>();
	private final HashMap<String, HashMap<String, String>> strings = new HashMap<String, HashMap<String, String>>();

	public SdkSettings(JSONObject json) {
		appId = Campaign.optString(json, "appId");
		// Defaults to 0 when absent, unlike Campaign's -1.
		controlsHideDelay = json.optInt("controlsHideDelay");
		JSONArray schemes = json.optJSONArray("webviewSchemes");
		for (int i = 0; schemes != null && i < schemes.length(); i++) {
			// Lower-cased with Locale.US so that "HTTPS" matches "https" under any device locale;
			// a Turkish locale would otherwise change the letter I.
			webviewSchemes.add(schemes.optString(i).toLowerCase(Locale.US));
		}
		JSONObject languages = json.optJSONObject("strings");
		if (languages != null) {
			for (Iterator<String> langs = languages.keys(); langs.hasNext();) {
				String lang = langs.next();
				JSONObject texts = languages.optJSONObject(lang);
				HashMap<String, String> map = new HashMap<String, String>();
				// Each language gets its own map, so one language lacking a key does not affect
				// the others.
				for (Iterator<String> keys = texts.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, texts.optString(key));
				}
				strings.put(lang, map);
			}
		}
	}

	public String getAppId() {
		return appId;
	}

	public int getControlsHideDelay() {
		return controlsHideDelay;
	}

	/**
	 * The text in the device's language, else the English one, else null.
	 */
	public String getLocalizedString(String key) {
		// Locale language codes are lower case, such as "fr". A French device whose map lacks a
		// key falls back to the "en" entry for that key.
		HashMap<String, String> texts = strings.get(Locale.getDefault().getLanguage());
		if (texts == null || !texts.containsKey(key)) {
			texts = strings.get("en");
		}
		// Null also when the English map exists but lacks the key.
		return texts == null ? null : texts.get(key);
	}

	public boolean isWebviewScheme(String scheme) {
		// scheme must not be null.
		return webviewSchemes.contains(scheme.toLowerCase(Locale.US));
	}

	/**
	 * Replaces each "[NAME]" key of values by its URL-encoded value, then the SDK's own macros:
	 * [APPKEY], [OSVERSION] and [DEVICEMODEL]. Null or empty text is returned as it is.
	 */
	public String replaceMacros(String text, Map<String, Object> values, SdkContext sdkContext, int sdkInt, String model) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Keys are replaced literally, not as patterns, and values are encoded first, so
		// "[CAMPAIGNCODE]" with the value "a b" becomes "a+b".
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			text = text.replace(entry.getKey(), encode(entry.getValue()));
		}
		// The SDK's own macros go last. A null app key is encoded as the text "null", and sdkInt
		// 30 becomes "30".
		return text.replace("[APPKEY]", encode(sdkContext.getConfiguration().getAppKey()))
				.replace("[OSVERSION]", encode(sdkInt)).replace("[DEVICEMODEL]", encode(model));
	}

	static String encode(Object value) {
		try {
			// String.valueOf turns null into "null", and URLEncoder turns spaces into "+".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The tracking URL with the campaign's macros replaced; null stays null.
	 */
	public String resolveTrackingUrl(String url, Campaign campaign) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		// The integer durations are boxed here and later encoded as decimal text.
		values.put("[CAMPAIGNCODE]", campaign.getCampaignCode());
		values.put("[PLACEMENTCODE]", campaign.getPlacementCode());
		values.put("[GUARANTEEDDURATION]", campaign.getGuaranteedDuration());
		values.put("[MAXDURATION]", campaign.getMaxDuration());
		// Reads the shared SdkContext and the running device's Build values.
		return replaceMacros(url, values, SdkContext.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
	}
}
