/*
 * Opens dialog 2 for an AudioItem without any looked-up metadata, clearing the pending state and
 * leaving artist, album, year and Shoutcast text blank.
 */
package com.pridetia.germanyradio;

final class Radio94779$17 implements Runnable {
	final Radio94779 radio;
	final AudioItem item;
	
	Radio94779$17(Radio94779 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.pendingTrack = null;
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
