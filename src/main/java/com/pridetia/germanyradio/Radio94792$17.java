/*
 * Runnable that clears the pending lookup on the Radio94792 instance and shows track info for one
 * AudioItem using the item alone, with no TrackInfo.
 */
package com.pridetia.germanyradio;

final class Radio94792$17
        implements Runnable
{
    final Radio94792 radio;
    final AudioItem item;

    Radio94792$17(Radio94792 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the lookup fields blank.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Clearing currentTask and pendingTrack before the display opens leaves no lookup recorded
        // as running.
        radio.currentTask = null;
        radio.pendingTrack = null;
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
