package com.pridetia.germanyradio;

final class Radio94775$17 implements Runnable {
    Radio94775$17(final Radio94775 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.disableMediaButtonHandler();
        radio.hideRefreshButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist
                = radio.trackInfoAlbum
                = radio.trackInfoYear
                = radio.trackInfoShoutcast
                = "";
        radio.trackInfoDescription = item.description;
        radio.enableMenuItem();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio94775 radio;

    final AudioItem item;
}
