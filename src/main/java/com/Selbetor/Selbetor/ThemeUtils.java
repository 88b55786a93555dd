/*
 * Small lookups on an activity's theme, or on a separate theme built from a style resource. Each
 * one returns a fallback value when the attribute is not set rather than failing.
 */
package com.Selbetor.Selbetor;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's theme and from the toolbar theme it names. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource that a theme attribute points at, 0 when it is not set. */
	public static int getThemeAttrResId(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		return activity.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme resolveTheme(Activity activity, int themeRes) {
		Resources.Theme theme = activity.getResources().newTheme();
		// force true lets the style replace values already present in the new theme.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The colour of active icons: the theme's primary text colour. */
	public static int getIconColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		// Returns the array to the system for reuse; it must not be read afterwards, so the colour
		// is copied out first.
		a.recycle();
		return color;
	}

	/** The colour of inactive icons: the theme's secondary text colour, or the active one faded. */
	public static int getSecondaryColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// The fallback keeps the active colour's RGB and sets alpha to 0x80, so 0xFFFFFFFF becomes
		// 0x80FFFFFF, half-transparent white.
		int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
		a.recycle();
		return color;
	}

	/** A colour attribute of the app's theme, -1 when it is not set. */
	public static int getAttrColor(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed first, so data holds the final colour
		// value.
		return activity.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
	}
}
