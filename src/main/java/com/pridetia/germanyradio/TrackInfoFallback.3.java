package com.pridetia.germanyradio;

final class TrackInfoFallback implements Runnable
{
	final Radio94801 owner;
	final AudioItem item;
	
	TrackInfoFallback(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearOnlineTrackInfoTask();
		owner.removeTrackInfoCallbacks();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addTrackInfoTextBundle();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
