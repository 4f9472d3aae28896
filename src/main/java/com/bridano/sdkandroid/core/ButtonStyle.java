/*
 * Parses a button's colours from campaign JSON into nested, serializable parts, each wrapping a
 * ColorScheme. Every level yields null when its JSON object is absent, so callers must check each
 * step for null.
 */
package com.bridano.sdkandroid.core;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Colours of a campaign's button: its background and its text.
 */
public class ButtonStyle implements Serializable {
	private final Part background, text;

	/**
	 * A missing "background" or "text" key leaves that part null rather than failing.
	 */
	ButtonStyle(JSONObject json) {
		background = Part.fromJson(json.optJSONObject("background"));
		text = Part.fromJson(json.optJSONObject("text"));
	}

	static ButtonStyle fromJson(JSONObject json) {
		return json == null ? null : new ButtonStyle(json);
	}

	public Part getBackground() {
		return background;
	}

	public Part getText() {
		return text;
	}

	/**
	 * One part of the button, which has a colour.
	 */
	public static class Part implements Serializable {
		private final ColorScheme color;

		Part(JSONObject json) {
			color = ColorScheme.fromJson(json.optJSONObject("color"));
		}

		static Part fromJson(JSONObject json) {
			return json == null ? null : new Part(json);
		}

		public ColorScheme getColor() {
			return color;
		}
	}
}
