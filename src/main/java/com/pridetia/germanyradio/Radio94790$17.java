package com.pridetia.germanyradio;

/**
 * This is the fallback with no track data: only the item's title and description are shown, and
 * every other field is emptied.
 */
final class Radio94790$17 implements Runnable {

    final Radio94790 radio;
    final AudioItem item;

    Radio94790$17(Radio94790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio94790.access$5200(radio);
        Radio94790.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio94790.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
