/*
 * Applies a track info lookup result for one audio item to the Radio94791 screen. It closes dialog
 * 3, fills the radio's track fields from the item and the lookup, and then shows dialog 2.
 */
package com.pridetia.germanyradio;

/**
 * Updates public fields of class Radio94791 used when showing TrackInfo in Radio94791.
 */

final class TrackCallback implements TrackInfoCallback
{
    final Radio94791 radio;
    final AudioItem item;


    TrackCallback(Radio94791 radio, AudioItem item)
    {
        super();

        this.radio = radio;
        this.item = item;
    } // TrackCallback()

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        } // if

        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    } // onTrackInfo()
} // TrackCallback
