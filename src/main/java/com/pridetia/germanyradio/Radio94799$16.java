/*
 * Receives track details for one item, clears the radio's pending lookup state, fills its track
 * info fields, then removes dialog 3 and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94799$16 implements TrackInfoCallback {
	final Radio94799 radio;
	final AudioItem item;
	
	Radio94799$16(Radio94799 radio94799, AudioItem a) {
		radio = radio94799;
		item = a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo aDetails) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (aDetails != null) {
			radio.trackInfoArtist = aDetails.artist;
			radio.trackInfoAlbum = aDetails.album;
			radio.trackInfoYear = aDetails.year;
		} else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
