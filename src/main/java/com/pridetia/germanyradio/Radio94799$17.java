package com.pridetia.germanyradio;

final class Radio94799$17 implements Runnable {
	final Radio94799 this$0;
	final AudioItem val$a;
	
	Radio94799$17(Radio94799 radio94799, AudioItem a) {
		this$0 = radio94799;
		val$a = a;
	}
	
	@Override
	public final void run() {
		// This shows the same dialog as the track-info callback but with no details. Artist,
		// album, year and Shoutcast are all blank.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
