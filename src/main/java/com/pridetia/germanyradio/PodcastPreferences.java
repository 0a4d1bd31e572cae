/*
 * Reports the playback mode, which is always STREAM whatever the context.
 */
package com.pridetia.germanyradio;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
