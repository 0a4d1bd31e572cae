package com.pridetia.germanyradio;

import android.content.Context;
import android.util.TypedValue;

/**
 * App-wide values the screens read.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/** The theme's accent colour, or -1 when the theme gives none. */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true)
				? value.data : -1;
	}

	/** The app's name, for shared texts. */
	public static String getAppName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}
}
