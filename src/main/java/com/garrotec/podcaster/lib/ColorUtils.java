package com.garrotec.podcaster.lib;

import android.graphics.Color;

/**
 * Colour helpers for the configured theme colour.
 */
public class ColorUtils
{
	/**
	 * Parses "RRGGBB" or "AARRGGBB", with or without a leading '#'; defaultColor when it can't.
	 */
	public static int hexToColor(String hex, int defaultColor)
	{
		try
		{
			// Color.parseColor needs the '#', so one is added when missing. Any failure, including
			// a null hex, gives defaultColor.
			return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
		}
		catch (Exception e)
		{
			return defaultColor;
		}
	}

	/**
	 * The same colour with its alpha scaled by modifier: 0.7 gives a strong tint, 0.4 a light one.
	 */
	public static int colorWithModifier(int color, float modifier)
	{
		// The RGB bits are kept and only alpha is replaced. For example, alpha 255 with 0.7 gives
		// 178.5, which rounds to 179.
		int alpha = Math.round(Color.alpha(color) * modifier);
		return (alpha << 24) | (color & 0x00FFFFFF);
	}
}
