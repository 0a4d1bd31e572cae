/*
 * Receives a TrackInfo for one AudioItem and copies it, with the item's title and description,
 * into the radio's track-info fields. It then sets showingTrackInfo and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	ShowTrackInfoCallback(Radio94797 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);
		this.radio.currentTrackTask = null;
		this.radio.pendingTrackItem = null;
		
		this.radio.trackInfoTitle = this.item.title;
		// A null result still shows the item, with artist, album and year set to empty strings
		// rather than null.
		if(info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast text is always blank on this path.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;				
		
		this.radio.trackInfoScrollY = 0;
		
		this.radio.showingTrackInfo = true;
		
		this.radio.showDialog(2);
			
	} 
	
	final Radio94797 radio;
	final AudioItem item;
}
