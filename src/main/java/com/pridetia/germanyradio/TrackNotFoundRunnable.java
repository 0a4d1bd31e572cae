/*
 * Does the same as TrackCallback.onTrackInfo given a null result, so only the item's title and
 * description are shown.
 */
package com.pridetia.germanyradio;

/**
 * Updates public fields of class Radio94791 used when showing TrackInfo in Radio94791.
 */

final class TrackNotFoundRunnable implements Runnable
{
    final Radio94791 radio;
    final AudioItem item;


    TrackNotFoundRunnable(Radio94791 radio, AudioItem item)
    {
        super();
        
        this.radio = radio;
        this.item = item;
    } // TrackNotFoundRunnable()

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackTitle = item.title;

        // Every lookup field is blanked so dialog 2 shows no values from a previous track.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    } // run()
} // TrackNotFoundRunnable
