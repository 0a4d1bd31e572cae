/*
 * Ends the radio's pending track-info request for one AudioItem, copies the item's title and
 * description plus any fetched artist, album and year into the radio's trackInfo fields, and opens
 * dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94774$16 implements TrackInfoCallback {
    final Radio94774 radio;
    final AudioItem item;

    Radio94774$16(Radio94774 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and pendingTask and pendingItem are cleared before the fields are
        // filled.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, and the scroll position starts at the
        // top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
