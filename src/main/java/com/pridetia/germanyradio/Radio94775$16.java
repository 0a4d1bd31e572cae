package com.pridetia.germanyradio;

final class Radio94775$16 implements TrackInfoCallback {
    Radio94775$16(final Radio94775 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.disableMediaButtonHandler();
        this.radio.trackInfoTitle = this.item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.enableMenuItem();
        this.radio.showingTrackInfo = true;
        this.radio.hideRefreshButton();
        // Dialog 3 is removed above, before dialog 2 is shown.
        this.radio.showDialog(2);
    }

    final Radio94775 radio;

    final AudioItem item;
}
