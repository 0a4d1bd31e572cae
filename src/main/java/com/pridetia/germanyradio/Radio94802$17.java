/*
 * Runnable that shows dialog 2 for one AudioItem without lookup data: it removes dialog 3, clears
 * the pending task and item, keeps only the item's title and description, and blanks every other
 * track field.
 */
package com.pridetia.germanyradio;

final class Radio94802$17 implements Runnable {
	final Radio94802 radio;
    final AudioItem item;
	
	Radio94802$17( Radio94802 radio,  AudioItem item) {
		this.radio = radio;
        this.item = item;
	}
	
	
	@Override
	 public final void run() {
		 radio.removeDialog(3);
		 
		 radio.trackInfoTask = null;
		 radio.trackInfoItem = null;
	        radio.trackTitle = item.title;
	        radio.trackArtist = "";
	        radio.trackAlbum = "";
	        radio.trackYear = "";
	        radio.trackShoutcast = "";
	        radio.trackDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	    }
}
