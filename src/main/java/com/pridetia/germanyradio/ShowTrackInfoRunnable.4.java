package com.pridetia.germanyradio;

/**
 * Updates public fields of class Radio94791 used when showing TrackInfo in Radio94791.
 */

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio94791 radio;
    final AudioItem item;


    ShowTrackInfoRunnable(Radio94791 radio, AudioItem item)
    {
        super();
        
        this.radio = radio;
        this.item = item;
    } // ShowTrackInfoRunnable()

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.updateNotification();

        radio.updateRotationOrientation();

        radio.trackTitle = item.c;

        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.d;

        radio.loadTrackImage();

        // The flag and fields must be set before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    } // run()
} // ShowTrackInfoRunnable
