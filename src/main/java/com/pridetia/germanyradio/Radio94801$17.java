/*
 * Opens the track info dialog for one item without fetched details. It closes dialog 3, clears the
 * pending lookup and shows only the title and description.
 */
package com.pridetia.germanyradio;

final class Radio94801$17 implements Runnable
{
	final Radio94801 owner;
	final AudioItem item;
	
	Radio94801$17(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		// Each fetched field is blanked, so no values from an earlier track remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
