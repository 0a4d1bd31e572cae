package com.pridetia.germanyradio;

/**
 * Opens the track-info dialog for one AudioItem with only its title and description, leaving the
 * artist, album, year and shoutcast text empty.
 */
final class Radio94784$17 implements Runnable {

    final com.pridetia.germanyradio.Radio94784 radio;

    final com.pridetia.germanyradio.AudioItem item;

    Radio94784$17(com.pridetia.germanyradio.Radio94784 radio, com.pridetia.germanyradio.AudioItem item) {

        super();

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.infoTask = null;

        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";

        radio.trackInfoAlbum = "";

        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        // The scroll position resets to the top for each newly shown item.
        radio.trackInfoScrollY = 0;

        radio.trackInfoShowing = true;

        radio.showDialog(2);

    }
}
