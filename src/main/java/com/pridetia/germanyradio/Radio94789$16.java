/*
 * Handles a track-info result for lfItem by clearing the pending trackInfoTask and
 * gettingTrackInfo on the Radio94789 instance, filling its trackInfo fields and replacing dialog 3
 * with dialog 2. A null info leaves artist, album and year empty; title and description always
 * come from lfItem, and the Shoutcast text is always blanked.
 */
package com.pridetia.germanyradio;

final class Radio94789$16 implements TrackInfoCallback {
    final Radio94789 radio;
    final AudioItem lfItem;

    Radio94789$16(Radio94789 radio, AudioItem item) {
        this.radio = radio;
        this.lfItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfo = null;
        this.radio.trackInfoTitle = this.lfItem.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.lfItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
