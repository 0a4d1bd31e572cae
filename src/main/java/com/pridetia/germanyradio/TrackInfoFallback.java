package com.pridetia.germanyradio;

/**
 * Shows the same dialog as TrackInfoReceiver, using only the item's title and description. Every
 * other field is blanked.
 */
final class TrackInfoFallback implements Runnable
{
    final Radio94782 radio;
    final AudioItem item;

    TrackInfoFallback(Radio94782 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio94782.clearTrackInfo(radio);
        // Reset before the fields are filled, as in TrackInfoReceiver.
        Radio94782.resetProgress(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio94782.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
