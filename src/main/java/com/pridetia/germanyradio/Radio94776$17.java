/*
 * Opens the track-info dialog for one AudioItem without fetched metadata: closes dialog 3, clears
 * the pending lookup, keeps only the item's title and description, and blanks the artist, album,
 * year and Shoutcast fields.
 */
package com.pridetia.germanyradio;

final class Radio94776$17 implements Runnable {
    final Radio94776 radio;
    final AudioItem item;

    Radio94776$17(Radio94776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
         radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
