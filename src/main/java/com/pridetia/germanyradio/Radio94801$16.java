/*
 * Receives the result of a track info lookup for one audio item: it fills the owner's track info
 * fields from the item and the result, then replaces dialog 3 with dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94801$16 implements TrackInfoCallback 
{
	final Radio94801 owner;
	final AudioItem item;
	
	Radio94801$16(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo olTrackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year as empty strings, so the dialog never shows
		// stale values from an earlier track.
		if(olTrackInfo != null) {
			owner.trackInfoArtist = olTrackInfo.artist;
			owner.trackInfoAlbum = olTrackInfo.album;
			owner.trackInfoYear = olTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
