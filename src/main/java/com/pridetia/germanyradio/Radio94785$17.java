/*
 * Shows track info for one AudioItem using only its title and description: it clears the pending
 * task, blanks artist, album, year and Shoutcast, removes dialog 3 and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94785$17 implements Runnable {
	final Radio94785 radio;
	final AudioItem item;

	Radio94785$17(Radio94785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackItem = null;
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
