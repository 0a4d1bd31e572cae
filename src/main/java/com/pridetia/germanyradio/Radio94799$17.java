/*
 * Shows dialog 2 for one item with only title and description, blanking artist, album, year and
 * Shoutcast fields after removing dialog 3.
 */
package com.pridetia.germanyradio;

final class Radio94799$17 implements Runnable {
	final Radio94799 radio;
	final AudioItem item;
	
	Radio94799$17(Radio94799 radio94799, AudioItem a) {
		radio = radio94799;
		item = a;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfo = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll position restarts at zero for each display.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
