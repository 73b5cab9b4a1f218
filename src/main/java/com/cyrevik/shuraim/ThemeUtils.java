/*
 * Resolves theme attributes to colors, resource ids or a themed context; an attribute the theme
 * lacks gives 0.
 */
package com.cyrevik.shuraim;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
public class ThemeUtils {

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A color resource reference is loaded from that resource; an inline color sits in data.
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		// A theme id of 0 leaves the context unwrapped.
		return themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
	}

	public static int getPrimaryTextColor(Context context) {
		return resolveTextColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text color, or the given color at half its alpha when the theme has none.
	 */
	public static int getSecondaryTextColor(Context context, int primaryColor) {
		int color = resolveTextColor(context, android.R.attr.textColorSecondary);
		// Keeps the RGB and halves the alpha by shifting right 25 and back left 24: 0xFF202020
		// gives 0x7F202020.
		return color != 0 ? color : (primaryColor & 0x00FFFFFF) | ((primaryColor >>> 25) << 24);
	}

	private static int resolveTextColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.resourceId != 0) {
			// A color state list reference gives its default color.
			return context.getColorStateList(value.resourceId).getDefaultColor();
		}
		return value.data;
	}
}
