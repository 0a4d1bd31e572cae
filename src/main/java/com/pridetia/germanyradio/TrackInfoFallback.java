/*
 * Runnable that shows track info using only the item's own title and description. It closes dialog
 * 3, clears the pending task and item, blanks the artist, album, year and Shoutcast fields, and
 * then opens dialog 2.
 */
package com.pridetia.germanyradio;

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
        radio.currentTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
