package com.pridetia.germanyradio;

final class Radio94800$16 implements TrackInfoCallback {
	final Radio94800 owner;
	final AudioItem item;
	
	Radio94800$16(final Radio94800 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the pending lookup cleared; every field is then refilled, so no
		// values from an earlier track remain.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		if(trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year empty rather than null.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// This path never has Shoutcast data, so the field is always cleared.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
