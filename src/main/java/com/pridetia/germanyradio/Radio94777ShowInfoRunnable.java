package com.pridetia.germanyradio;

final class Radio94777ShowInfoRunnable implements Runnable {
	private final Radio94777 radio;
	private final AudioItem item;
	
	Radio94777ShowInfoRunnable(final Radio94777 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Removes the progress dialog from memory.
		radio.removeDialog(3);
		radio.currentMetadataTask = null;
		radio.pendingTrackItem = null;

		// Package the track info and show it in the dialog.
		radio.trackInfoTitle = item.title;
		// Only title and description are known here; the other fields are blanked so an earlier
		// track's values don't appear.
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
