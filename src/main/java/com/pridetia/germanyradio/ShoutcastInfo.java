package com.pridetia.germanyradio;

/**
 * The status of a SHOUTcast stream, as its server's /7.html page gives it.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Not 0 while the stream is up. */
	public int status;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbps. */
	public int bitrate;
	String songTitle = "";

	/** The shared "no data" object. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
