/*
 * Runnable that fills the radio's track-info fields from the item alone, leaving artist, album,
 * year and Shoutcast text empty, then sets showingTrackInfo and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94797$17 implements Runnable {
	Radio94797$17(Radio94797 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Clears the task and pending item before the fields are rewritten, as
		// ShowTrackInfoCallback also does.
		this.radio.currentTrackTask = null;
		this.radio.pendingTrackItem = null;
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
						
		// Resets the stored scroll offset for the new text.
		this.radio.trackInfoScrollY = 0;
			
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
								
	final Radio94797 radio;
	final AudioItem item;
}
