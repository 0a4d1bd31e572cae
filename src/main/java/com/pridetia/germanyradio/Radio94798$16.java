/*
 * Receives track info for one item: it removes dialog 3, clears the pending lookup fields, fills
 * the track info fields from the result or with blanks, resets the scroll and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94798$16 implements TrackInfoCallback {

	final Radio94798 radio;
	final AudioItem item;

	Radio94798$16(Radio94798 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {

		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;

		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with the item's title and description but blank
		// artist, album and year.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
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
