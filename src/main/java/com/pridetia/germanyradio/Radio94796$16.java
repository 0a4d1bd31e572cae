package com.pridetia.germanyradio;

final class Radio94796$16 implements TrackInfoCallback {
    final Radio94796 radio;
    final AudioItem item;

    Radio94796$16(Radio94796 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The task and pending item are cleared first, and every field below is set afresh for
        // this item.
        radio.removeDialog(3);
        radio.pendingTrackInfoTask = null;
        radio.pendingAudioItem = null;
        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields must be set before the dialog is shown; it opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
