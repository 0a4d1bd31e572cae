package com.pridetia.germanyradio;

/**
 * One URL the audio cache tracks: the local file name of its download, its state and whether the
 * cached copy is there.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public boolean cached;
	int progress;

	/** The shared item of an untracked URL: NONE, not cached, no file name. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
