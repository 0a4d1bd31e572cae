/*
 * Callback that fills Radio94781's track-info fields for one audio item from a TrackInfo lookup,
 * then shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94781$16 implements TrackInfoCallback
{
    private final Radio94781 radio;
    private final AudioItem item;

    Radio94781$16(Radio94781 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The lookup has finished, so the pending task and track are cleared before the result is
        // shown.
        radio.removeDialog(3);
        radio.metadataTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
        }
        // Title and description always come from the item; the Shoutcast text is left empty.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
