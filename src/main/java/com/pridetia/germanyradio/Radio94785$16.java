/*
 * Fills the radio's track-info fields for one AudioItem from a TrackInfo result, clears the
 * pending task, removes dialog 3 and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94785$16 implements TrackInfoCallback {
	final Radio94785 radio;
	final AudioItem item;

	Radio94785$16(Radio94785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackItem = null;
		radio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier item are not
		// shown.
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
		radio.trackInfoDescription = this.item.description;
		// The scroll position restarts at the top for each new item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
