/*
 * Callback for a track info lookup on one item: it removes dialog 3, clears the radio's pending
 * task and item, fills the radio's trackInfo fields and then shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94786$16
    implements TrackInfoCallback
{

    final Radio94786 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared for every result, so no earlier Shoutcast text shows with
        // this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before the dialog shows.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio94786$16(Radio94786 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
