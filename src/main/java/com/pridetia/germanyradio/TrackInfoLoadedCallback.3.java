package com.pridetia.germanyradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio94800 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio94800 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and the fields reset before being refilled, so no values from an
		// earlier track remain.
		owner.removeDialog(3);
		Radio94800.resetTrackInfo(owner);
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
		Radio94800.refreshTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		Radio94800.showTrackInfoDialog(owner);

		owner.showDialog(2);
	}
}
