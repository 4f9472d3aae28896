/*
 * Parses one campaign JSON object into immutable, serializable fields, so the whole campaign can
 * travel in an Intent extra or a fragment Bundle to PlayerActivity and its screens. Nested colours
 * and button styles go through ColorScheme and ButtonStyle, which give null for absent objects.
 * The tracking URLs are copied into a map keyed by event name. A URL taken from getTrackingUrl has
 * its macros filled by SdkSettings.resolveTrackingUrl and is then sent by TrackingRequester.
 */
package com.bridano.sdkandroid.core;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One ad as the ad server sends it. Durations and the controls hide delay are in seconds.
 */
public class Campaign implements Serializable {
	/**
	 * Matches the OK, CANCEL and ERROR strings that SdkManager's result status holds.
	 */
	public enum CampaignStatus { OK, CANCEL, ERROR }

	/**
	 * Where a click-through opens: the SDK's web view or the device's browser.
	 */
	public enum RedirectMode { WEBVIEW, BROWSER }

	/**
	 * Tracked events. Their names are the keys of the campaign's tracking URLs, and "XX" stands
	 * for a percentage.
	 */
	public enum TrackingEvent {
		AdImpression, AdVideoStart, AdVideoPlay, AdVideoPause,
		AdVideoFirstQuartile, AdVideoMidpoint, AdVideoThirdQuartile, AdVideoProgressXX,
		AdVideoGuaranteedFirstQuartile, AdVideoGuaranteedMidpoint, AdVideoGuaranteedThirdQuartile,
		AdVideoGuaranteedProgressXX, AdVideoGuaranteedComplete, AdVideoGuaranteedValidate,
		AdVideoComplete, AdVideoVolumeMute, AdVideoVolumeUnmute, AdPlayerClickThruMainRedirect,
		AdError, AdUserCancel
	}

	/**
	 * Each is null when its key is missing or JSON null, through optString below, so callers must
	 * check for null rather than empty.
	 */
	private final String campaignCode, placementCode, videoFileName, clickUrl, detailButtonText, banner;
	private final RedirectMode redirectMode;
	/**
	 * guaranteedDuration and maxDuration default to 0 when absent, while controlsHideDelay
	 * defaults to -1, which marks an absent value apart from an explicit 0.
	 */
	private final int guaranteedDuration, maxDuration, controlsHideDelay;
	/**
	 * All four flags default to false when absent.
	 */
	private final boolean autoHideDisabled, detailHidden, thumbnailDisabled, autoLanding;
	private final ColorScheme headerTextColor, continueTextColor, backgroundColor;
	private final ButtonStyle continueButtonStyle, detailButtonStyle;
	/**
	 * Keyed by the raw JSON key, such as "AdImpression" or "AdVideoProgress10", and filled only in
	 * the constructor.
	 */
	private final HashMap<String, String> trackingUrls = new HashMap<String, String>();

	public Campaign(JSONObject json) {
		campaignCode = optString(json, "campaignCode");
		placementCode = optString(json, "placementCode");
		videoFileName = optString(json, "videoFileName");
		clickUrl = optString(json, "clickUrl");
		detailButtonText = optString(json, "detailButtonText");
		banner = optString(json, "banner");
		// An absent redirectMode means WEBVIEW. Any value other than an exact, case-sensitive enum
		// name makes valueOf throw IllegalArgumentException, and then the whole campaign fails to
		// parse.
		redirectMode = RedirectMode.valueOf(json.optString("redirectMode", "WEBVIEW"));
		guaranteedDuration = json.optInt("guaranteedDuration");
		maxDuration = json.optInt("maxDuration");
		controlsHideDelay = json.optInt("controlsHideDelay", -1);
		autoHideDisabled = json.optBoolean("autoHideDisabled");
		detailHidden = json.optBoolean("detailHidden");
		thumbnailDisabled = json.optBoolean("thumbnailDisabled");
		autoLanding = json.optBoolean("autoLanding");
		headerTextColor = ColorScheme.fromJson(json.optJSONObject("headerTextColor"));
		continueTextColor = ColorScheme.fromJson(json.optJSONObject("continueTextColor"));
		backgroundColor = ColorScheme.fromJson(json.optJSONObject("backgroundColor"));
		continueButtonStyle = ButtonStyle.fromJson(json.optJSONObject("continueButtonStyle"));
		detailButtonStyle = ButtonStyle.fromJson(json.optJSONObject("detailButtonStyle"));
		// Every key is copied, including ones that match no TrackingEvent, so percentage keys stay
		// reachable through the two-argument getTrackingUrl. A non-string value is stored as its
		// string form.
		JSONObject tracking = json.optJSONObject("trackingUrls");
		if (tracking != null) {
			for (Iterator<String> keys = tracking.keys(); keys.hasNext();) {
				String key = keys.next();
				trackingUrls.put(key, tracking.optString(key));
			}
		}
	}

	/**
	 * Null for a missing or null key, where optString would give "".
	 */
	static String optString(JSONObject json, String key) {
		// isNull is true both for a missing key and for JSON null. Any other value, even a number,
		// comes back as its string form.
		return json.isNull(key) ? null : json.optString(key);
	}

	/**
	 * The campaign's URL for the event, or null when it tracks no such event.
	 */
	public String getTrackingUrl(TrackingEvent event) {
		return trackingUrls.get(event.name());
	}

	/**
	 * The URL for a percentage event, "XX" in its name replaced by the value: AdVideoProgressXX
	 * and "10" look up AdVideoProgress10.
	 */
	public String getTrackingUrl(TrackingEvent event, String value) {
		// For an event without "XX" the name stays unchanged, so this acts like the one-argument
		// form.
		return trackingUrls.get(event.name().replace("XX", value));
	}

	public String getCampaignCode() {
		return campaignCode;
	}

	public String getPlacementCode() {
		return placementCode;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getDetailButtonText() {
		return detailButtonText;
	}

	public String getBanner() {
		return banner;
	}

	public RedirectMode getRedirectMode() {
		return redirectMode;
	}

	public int getGuaranteedDuration() {
		return guaranteedDuration;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public int getControlsHideDelay() {
		return controlsHideDelay;
	}

	public boolean isAutoHideDisabled() {
		return autoHideDisabled;
	}

	public boolean isDetailHidden() {
		return detailHidden;
	}

	public boolean isThumbnailDisabled() {
		return thumbnailDisabled;
	}

	public boolean isAutoLanding() {
		return autoLanding;
	}

	public ColorScheme getHeaderTextColor() {
		return headerTextColor;
	}

	public ColorScheme getContinueTextColor() {
		return continueTextColor;
	}

	public ColorScheme getBackgroundColor() {
		return backgroundColor;
	}

	public ButtonStyle getContinueButtonStyle() {
		return continueButtonStyle;
	}

	public ButtonStyle getDetailButtonStyle() {
		return detailButtonStyle;
	}
}
