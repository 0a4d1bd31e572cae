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
	 * year empty. Fields are set before showDialog(2).
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
	    radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
