/*
 * Receives the looked-up TrackInfo for one AudioItem, fills the track-info fields of Radio94792,
 * clears the pending lookup state, then removes dialog 3 and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94792$16
        implements TrackInfoCallback
{
    final Radio94792 radio;
    final AudioItem item;

    Radio94792$16(Radio94792 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the display, with artist, album and year blank, while the
        // title and description come from the item.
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
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
