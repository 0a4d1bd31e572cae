/*
 * Shows an item's own title and description in dialog 2 after removing dialog 3. Artist, album,
 * year and Shoutcast fields are left blank, and the radio's pending task and item are cleared.
 */
package com.pridetia.germanyradio;

final class Radio94786$17
    implements Runnable
{

    final Radio94786 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Blanked so values from an earlier item never show with this one.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The dialog shows this item's fields from the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio94786$17(Radio94786 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
