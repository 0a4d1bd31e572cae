package com.pridetia.germanyradio;

/**
 * Shows the track info dialog with only the item's title and description
 */
final class EmptyTrackInfoRunnable implements Runnable {
    final Radio94793 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio94793 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;

        this.radio.trackInfoTitle = item.title;
        // Empty strings rather than null, the same as Radio94793$16 uses for a null result.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;

        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
