/*
 * Ends the radio's pending track-info request for one AudioItem and opens dialog 2 with only the
 * item's title and description filled in.
 */
package com.pridetia.germanyradio;

final class Radio94774$17 implements Runnable {
    final Radio94774 radio;
    final AudioItem item;

    Radio94774$17(Radio94774 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and pendingTask and pendingItem are cleared before the fields are
        // set.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;

        // Same fields as the track info callback, but artist, album and year are always empty.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position resets to 0 and showingTrackInfo is set before showDialog(2) runs.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
