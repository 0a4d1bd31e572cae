package com.pridetia.germanyradio;

final class Radio94792$16
        implements TrackInfoCallback
{
    final Radio94792 radio;
    final AudioItem val$item;

    Radio94792$16(Radio94792 radio, AudioItem item)
    {
        this.radio = radio;
        val$item = item;
    }

    /**
     * A null trackInfo shows blank artist, album and year. Dialog 3 is removed before dialog 2 is
     * shown. showingTrackInfo is set before showDialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio94792.clearTrackInfoCache(radio);
        radio.trackInfoTitle = val$item.title;
        if (trackInfo != null)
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
        radio.trackInfoDescription = val$item.description;
        Radio94792.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio94792.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
