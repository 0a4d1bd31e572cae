package com.pridetia.germanyradio;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio94800 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Radio94800 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills the same fields as TrackInfoLoadedCallback with no track info. Here
		// showTrackInfoDialog runs before the fields are set.
		owner.removeDialog(3);
		Radio94800.resetTrackInfo(owner);
		Radio94800.showTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio94800.refreshTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
