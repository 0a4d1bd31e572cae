/*
 * Handles track info received for an item: it closes dialog 3, clears the pending request fields,
 * fills the track-info fields on the radio activity and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94777TrackInfoCallback implements TrackInfoCallback {
	final Radio94777 		radio;
	final AudioItem 		item;

	Radio94777TrackInfoCallback(final Radio94777 activity, final AudioItem item) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo sourceInfo) {
		// Removes the progress dialog from memory.
		radio.removeDialog(3);
		radio.currentMetadataTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with empty artist, album and year fields.
		if( sourceInfo != null)
		{
			radio.trackInfoArtist = sourceInfo.artist;
			radio.trackInfoAlbum = sourceInfo.album;
			radio.trackInfoYear = sourceInfo.year;
		}else
		{
			radio.trackInfoArtist = "";				
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Shows the track info dialog.
		radio.showDialog(2);
	}
}
