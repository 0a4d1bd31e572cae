package com.pridetia.germanyradio;

/**
 * Updates public fields of class Radio94791 used when showing TrackInfo in Radio94791.
 */

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio94791 radio;
    final AudioItem item;


    TrackInfoLoadCallback(Radio94791 radio, AudioItem item)
    {
        super();

        this.radio = radio;
        this.item = item;
    } // TrackInfoLoadCallback()

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        radio.updateNotification();

        radio.trackTitle = item.c;

        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.c;
            radio.trackAlbum = trackInfo.d;
            radio.trackYear = trackInfo.e;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        } // if

        radio.trackShoutcast = "";
        radio.trackDescription = item.d;

        radio.loadTrackImage();

        // The fields and the flag are set before showDialog(2) so that the dialog sees this
        // track's values.
        radio.showingTrackInfo = true;

        radio.updateRotationOrientation();
        radio.showDialog(2);
    } // onTrackInfo()
} // TrackInfoLoadCallback
