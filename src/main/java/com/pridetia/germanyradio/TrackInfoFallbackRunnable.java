/*
 * Shows the track info dialog for one audio item when no track details are available. The dialog
 * then carries only the item's own title and description.
 */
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
		// Fills the same fields as Radio94800$16 with no track info.
		owner.removeDialog(3);
		// Drops the lookup task and its item from the owner, so neither refers to this finished
		// request.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
