package com.pridetia.germanyradio;

final class TrackInfoLoadListener implements TrackInfoCallback 
{
	final Radio94801 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo olTrackInfo) {
		owner.removeDialog(3);
		owner.clearOnlineTrackInfoTask();
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// an earlier track are not kept.
		if(olTrackInfo != null) {
			owner.trackInfoArtist = olTrackInfo.artist;
			owner.trackInfoAlbum = olTrackInfo.album;
			owner.trackInfoYear = olTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Always cleared, because this path has no Shoutcast data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addTrackInfoTextBundle();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoCallbacks();
		
		owner.showDialog(2);
	}
}
