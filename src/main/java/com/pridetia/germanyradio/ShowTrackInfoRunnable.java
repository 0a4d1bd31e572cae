package com.pridetia.germanyradio;

// Displays the current track's title and description without further details
final class ShowTrackInfoRunnable implements Runnable
{
	private final Radio94780 radio;
	private final AudioItem item;
	
	
	
	ShowTrackInfoRunnable(Radio94780 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}



    /**
     * Artist, album, year and shoutcast are always empty.
     */
    @Override public final void run()
	{
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";

		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
