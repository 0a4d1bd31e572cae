package com.pridetia.germanyradio;

final class Radio94799$16 implements TrackInfoCallback {
	final Radio94799 this$0;
	final AudioItem val$a;
	
	Radio94799$16(Radio94799 radio94799, AudioItem a) {
		this$0 = radio94799;
		val$a = a;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo aDetails) {
		// Dialog 3 is removed before dialog 2 is shown. When the details are null, the artist,
		// album and year fields are set to empty strings, and the dialog is still shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$a.title;
		if (aDetails != null) {
			this$0.trackInfoArtist = aDetails.artist;
			this$0.trackInfoAlbum = aDetails.album;
			this$0.trackInfoYear = aDetails.year;
		} else {
			this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
