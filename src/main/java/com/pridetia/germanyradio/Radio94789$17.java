/*
 * Shows lfItem's details with no lookup result: clears the pending task, sets the title and
 * description from lfItem, empties artist, album, year and Shoutcast, resets the scroll to 0 and
 * replaces dialog 3 with dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94789$17 implements Runnable {
    final Radio94789 radio;
    final AudioItem lfItem;

    Radio94789$17(Radio94789 radio, AudioItem item) {
        this.radio = radio;
        this.lfItem = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.lfItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.lfItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
