package com.pridetia.germanyradio;

/**
 * Shows only the item's own title and description, with every other track field blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Radio94797 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio94797.clearTrackInfo(this.radio);
		Radio94797.updateTrackInfoLayout(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
						
		Radio94797.updateTrackInfoFields(this.radio); 
			
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
								
	final Radio94797 radio;
	final AudioItem item;
}
