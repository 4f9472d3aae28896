/*
 * Reads one colour from JSON into serializable components. fromJson is the entry point that
 * Campaign and ButtonStyle use, and it gives null for an absent object.
 */
package com.bridano.sdkandroid.core;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One colour of a campaign's theme: red, green and blue from 0 to 255, alpha from 0 to 1.
 */
public class ColorScheme implements Serializable {
	private final int red, green, blue;
	private final float alpha;
	private final boolean enabled;

	ColorScheme(JSONObject json) {
		// Missing channels default to 0 and a missing alpha to 1, so {"red":255} reads as opaque
		// red. enabled defaults to false.
		red = json.optInt("red");
		green = json.optInt("green");
		blue = json.optInt("blue");
		alpha = (float) json.optDouble("alpha", 1);
		enabled = json.optBoolean("enabled");
	}

	/**
	 * Null when the JSON gives no such colour.
	 */
	static ColorScheme fromJson(JSONObject json) {
		return json == null ? null : new ColorScheme(json);
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public float getAlpha() {
		return alpha;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
