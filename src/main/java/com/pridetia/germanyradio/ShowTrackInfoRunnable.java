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
     * prepareTrackInfoDialog is called before the fields are set here. Artist, album, year and
     * shoutcast are always empty.
     */
    @Override public final void run()
	{
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";

		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoView();
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
