/*
 * Shows track-info dialog 2 using only the item's own title and description, after removing dialog
 * 3. It clears the radio's pending task and item, blanks the artist, album, year and shoutcast
 * fields, and resets the scroll position to 0.
 */
package com.pridetia.germanyradio;

final class TrackInfoDefaultsRunnable implements Runnable {
	private final Radio94795 radio;
	private final AudioItem item;
	
	public TrackInfoDefaultsRunnable(Radio94795 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
