/*
 * Handles a finished track-info lookup for one AudioItem. It clears the radio's pending lookup,
 * fills the radio's track-info fields from the result and the item, then replaces dialog 3 with
 * dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94790$16 implements TrackInfoCallback {
    final Radio94790 radio;
    final AudioItem item;

    Radio94790$16(Radio94790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year, never null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call, so no Shoutcast value from an earlier display remains.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
