/*
 * Closes the loading dialog, drops the pending track-info request and fills the track-info fields
 * from the item alone, leaving artist, album, year and Shoutcast text empty. It then shows the
 * track info dialog.
 */
package com.pridetia.germanyradio;

final class Radio94783$17 implements Runnable {
    final Radio94783 radio;
    final AudioItem item;

    Radio94783$17(Radio94783 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the loading dialog
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Scrolling restarts at the top for each track shown.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // show the track info dialog
        radio.showDialog(2);
    }
}
