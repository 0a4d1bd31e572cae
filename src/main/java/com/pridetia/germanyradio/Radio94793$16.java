/*
 * Runs when a track info lookup finishes: it removes dialog 3, clears radio's pending lookup
 * fields, fills the trackInfo* fields from the item and the result, resets the scroll position,
 * and shows dialog 2.
 */
package com.pridetia.germanyradio;

/**
 * Shows the track info dialog once the track info has been looked up
 */
final class Radio94793$16 implements TrackInfoCallback {
    final Radio94793 radio;
    final AudioItem item;

    Radio94793$16(Radio94793 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.radio.removeDialog(3);

        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;

        this.radio.trackInfoTitle = this.item.title;

        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // no values remain from an earlier lookup.
        if (ti != null) {
            this.radio.trackInfoArtist = ti.artist;
            this.radio.trackInfoAlbum = ti.album;
            this.radio.trackInfoYear = ti.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
