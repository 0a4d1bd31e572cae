package com.pridetia.germanyradio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not the real ad SDK): the station screens ask it to load a content ad
 * into their ad layout and to refresh after a restart. It shows no ad.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the layout; the stand-in leaves the layout empty. */
	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the ads after the screen restarts; the stand-in has none. */
	public static void refresh() {
	}
}
