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
		 // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
		 radio.removeDialog(3);
		 
		 radio.hideTrackInfo();
	      
		 radio.trackInfoTitle = item.title;
	        if(trackInfo != null)
	        {
	        	radio.trackInfoArtist = trackInfo.artist;
	        	radio.trackInfoAlbum = trackInfo.album;
	        	radio.trackInfoYear = trackInfo.year;
	        } else
	        {
	        	radio.trackInfoArtist = "";
	        	radio.trackInfoAlbum = "";
	        	radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        // The fields must be filled before the views and the dialog are refreshed.
	        radio.updateTrackInfoViews();
	        radio.showingTrackInfo = true;
	        radio.prepareTrackInfoDialog();
	        radio.showDialog(2);
	    }
}
