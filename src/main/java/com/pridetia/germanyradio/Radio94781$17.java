/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, leaving
 * artist, album, year and Shoutcast text empty.
 */
package com.pridetia.germanyradio;

final class Radio94781$17
    implements Runnable
{
    private final Radio94781 radio;
    private final AudioItem item;

    Radio94781$17(Radio94781 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    public final void run()
    {
        // Clears the pending task and track as the TrackInfo callback does, so this item no longer
        // counts as being looked up.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
