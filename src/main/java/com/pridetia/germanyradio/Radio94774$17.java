package com.pridetia.germanyradio;

final class Radio94774$17 implements Runnable {
    final Radio94774 radio;
    final AudioItem item;

    Radio94774$17(Radio94774 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio94774.access$5200(radio);
        // Same fields as the track info callback, but artist, album and year are always empty, and
        // access$5400 runs before they are set.
        Radio94774.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio94774.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
