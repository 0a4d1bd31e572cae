/*
 * Handles a finished track-info lookup for one item by removing dialog 3, clearing the radio's
 * pending task and item, and filling its track-info fields before showing dialog 2. The title and
 * description always come from the item, and the shoutcast field is always blank.
 */
package com.pridetia.germanyradio;

final class TrackInfoLoadListener implements TrackInfoCallback {
	
	private final Radio94795 radio;
	private final AudioItem item;
	
	public TrackInfoLoadListener(Radio94795 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings, the same as
		// TrackInfoDefaultsRunnable.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
