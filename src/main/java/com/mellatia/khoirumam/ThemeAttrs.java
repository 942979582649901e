package com.mellatia.khoirumam;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes: the resource an attribute points at, a theme made from a style, and the
 * colours the music controls take from the toolbar's theme.
 */
public final class ThemeAttrs {

	private ThemeAttrs() {
	}

	/** The resource id the attribute points at in the context's theme, or 0. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();

		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}

		return 0;
	}

	/** A new theme with the given style applied. */
	public static Resources.Theme obtainTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();

		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);

		return theme;
	}

	/** The theme's primary text colour, the colour of active controls. */
	public static int getActiveColor(Resources.Theme theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or the active colour at half opacity. */
	public static int getInactiveColor(Resources.Theme theme, int activeColor) {
		return getThemeColor(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
	}

	/** The colour of a colour attribute in the context's theme, or black. */
	public static int getColor(Context context, int attr) {
		return getThemeColor(context.getTheme(), attr, Color.BLACK);
	}

	private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});

		try {
			return a.getColor(0, defaultColor);
		} finally {
			a.recycle();
		}
	}
}
