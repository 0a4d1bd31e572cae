package com.pridetia.germanyradio;

/**
 * The tags of an audio file; empty strings where a tag is absent.
 */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
