package com.pridetia.germanyradio;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the playback controls, from the toolbar style the theme names.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style a theme attribute names, or 0 when the theme does not set it. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context themed with style. */
	public static Context getStyle(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The primary text colour of the context's theme. */
	public static int getTextColor(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
			return value.resourceId != 0 ? android.support.v4.content.ContextCompat.getColor(context, value.resourceId) : value.data;
		}
		return Color.BLACK;
	}

	/** A dimmer shade of color, for secondary text. */
	public static int getSecondaryColor(Context context, int color) {
		return Color.argb(0xB3, Color.red(color), Color.green(color), Color.blue(color));
	}
}
