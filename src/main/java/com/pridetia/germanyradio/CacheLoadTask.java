package com.pridetia.germanyradio;

/** A holder of the audio cache; its StatusListener hears each status change of a cache item. */
public interface CacheLoadTask {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
