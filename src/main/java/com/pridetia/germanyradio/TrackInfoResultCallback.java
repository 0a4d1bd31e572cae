package com.pridetia.germanyradio;

// Displays the track info retrieved for the current item
final class TrackInfoResultCallback implements TrackInfoCallback
{
	private final Radio94780 radio;
	private final AudioItem item;
	
	
	
	TrackInfoResultCallback(Radio94780 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	
	
	/**
	 * Title and description always come from the item. A null trackInfo leaves artist, album and
	 * year empty. Fields are set before prepareTrackInfoDialog and showDialog(2).
	 */
	@Override public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
	    radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
	}
}
