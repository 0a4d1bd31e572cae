/*
 * Closes dialog 3, clears the activity's pending track-info task and item, then shows dialog 2
 * with this item's title and description, scrolled to the top.
 */
package com.pridetia.germanyradio;

final class Radio94796$17 implements Runnable {
    final Radio94796 radio;
    final AudioItem item;

    Radio94796$17(Radio94796 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description and leaves every other field empty.
        radio.removeDialog(3);
        radio.pendingTrackInfoTask = null;
        radio.pendingAudioItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Zero overwrites any scroll offset left from an earlier display, and every field is set
        // before showDialog(2) is called.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
