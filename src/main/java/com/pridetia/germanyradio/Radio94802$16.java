/*
 * Handles a finished track-info lookup for one AudioItem: removes dialog 3, clears the pending
 * task and item, fills the radio's track fields from the item and the lookup result, then shows
 * dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94802$16 implements TrackInfoCallback {
	final Radio94802 radio;
    final AudioItem item;
	
	Radio94802$16( Radio94802 radio,  AudioItem item) {
		this.radio = radio;
        this.item = item;
	}
	
	
	@Override
	 public final void onTrackInfo(TrackInfo trackInfo) {
		 radio.removeDialog(3);
		 
		 radio.trackInfoTask = null;
		 radio.trackInfoItem = null;
	      
		 radio.trackTitle = item.title;
	        if(trackInfo != null)
	        {
	        	radio.trackArtist = trackInfo.artist;
	        	radio.trackAlbum = trackInfo.album;
	        	radio.trackYear = trackInfo.year;
	        } else
	        {
	        	// A null result blanks artist, album and year so that values from an earlier item
	        	// are not left in place.
	        	radio.trackArtist = "";
	        	radio.trackAlbum = "";
	        	radio.trackYear = "";
	        }
	        radio.trackShoutcast = "";
	        radio.trackDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	    }
}
