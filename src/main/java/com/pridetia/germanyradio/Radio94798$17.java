/*
 * Runnable that opens the track info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast text blank, after clearing the lookup fields and removing
 * dialog 3.
 */
package com.pridetia.germanyradio;

final class Radio94798$17 implements Runnable {

    final Radio94798 radio;
    final AudioItem item;


    Radio94798$17(Radio94798 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;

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
