/*
 * Does the same work as the TrackInfo callback without any TrackInfo. It removes dialog 3 and
 * clears the task fields. It sets title and description from the item and leaves artist, album,
 * year and shoutcast empty, then shows dialog 2 from the top.
 */
package com.pridetia.germanyradio;

final class Radio94794$17 implements Runnable {
    final Radio94794 radio;
    final AudioItem itm;

    Radio94794$17(final Radio94794 outer, final AudioItem ai) {
        radio = outer;
        itm = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = itm.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = itm.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
