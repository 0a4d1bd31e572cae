/*
 * Runnable that shows one AudioItem's track info without any lookup data, blanking artist, album,
 * year and Shoutcast text.
 */
package com.pridetia.germanyradio;

final class Radio94775$17 implements Runnable {
    Radio94775$17(final Radio94775 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Mirrors the null-info path of the track info callback: dialog 3 and the pending lookup
        // are cleared before dialog 2 opens.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist
                = radio.trackAlbum
                = radio.trackYear
                = radio.trackShoutcast
                = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio94775 radio;

    final AudioItem item;
}
