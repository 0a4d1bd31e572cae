/*
 * Callback for a track info lookup on one AudioItem that fills the radio's track fields and then
 * opens dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94775$16 implements TrackInfoCallback {
    Radio94775$16(final Radio94775 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackTitle = this.item.title;

        // A null info still opens the dialog, with artist, album and year set to blank strings
        // instead of null.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }

        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // Scroll resets to the top for each track shown.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio94775 radio;

    final AudioItem item;
}
