package com.pridetia.germanyradio;

/** Shows track info for an audio item without any retrieved details */
final class DefaultTrackInfoRunnable implements Runnable {
	final Radio94778 radio;
	final AudioItem item; 
	
	/**
	 * Create a DefaultTrackInfoRunnable
	 * @param radio A valid Radio94778 instance
	 * @param item Valid AudioItem
	 */
	DefaultTrackInfoRunnable(Radio94778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		
		// Every detail field is blanked so values from a previously shown track do not appear.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		
		// Set before showDialog(2), in the same order as TrackInfoLoadedCallback.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
