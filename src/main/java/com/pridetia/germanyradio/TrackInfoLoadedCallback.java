package com.pridetia.germanyradio;

/** Shows the track info retrieved for an audio item */
final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Radio94778 radio;
	final AudioItem item;

	/**
	 * Constructor
	 *
	 * @param radio A valid Radio94778 instance
	 * @param item A valid AudioItem instance
	 */
	TrackInfoLoadedCallback(Radio94778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Without a result the fields are blanked, so nothing from a previously shown track
		// remains.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared on this path, so no earlier Shoutcast text appears with this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		// Set before showDialog(2) is called.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
