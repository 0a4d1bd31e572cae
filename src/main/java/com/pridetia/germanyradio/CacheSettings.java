package com.pridetia.germanyradio;

/** The audio cache switches. */
public final class CacheSettings {
	/** Caching is on: tracks may be downloaded into the cache and deleted from it. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Items left QUEUED are handed to the downloader again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
