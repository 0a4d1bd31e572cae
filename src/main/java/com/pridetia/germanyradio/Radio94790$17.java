/*
 * Shows track info for one AudioItem using only its title and description. It sets the same radio
 * fields as the track-info callback does for a null result.
 */
package com.pridetia.germanyradio;

final class Radio94790$17 implements Runnable {

    final Radio94790 radio;
    final AudioItem item;

    Radio94790$17(Radio94790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Dialog 2 is shown last, after every field it reads has been set.
        radio.showDialog(2);
    }
}
