package com.pridetia.germanyradio;

final class TrackInfoFallback implements Runnable {
    final Radio94796 radio;
    final AudioItem item;

    TrackInfoFallback(Radio94796 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description and leaves every other field empty.
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Unlike TrackInfoLoadCallback, the menu is updated here before showingTrackInfo is set.
        radio.updateTrackInfoMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
