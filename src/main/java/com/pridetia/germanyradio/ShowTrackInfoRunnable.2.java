package com.pridetia.germanyradio;

/**
 * Shows the track info dialog with only the item's title and description, the other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio94783 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio94783 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // close the loading dialog
        radio.removeDialog(3);

        Radio94783.access$dismissTrackInfoLoading(radio);
        // Unlike TrackInfoLoadCallback, the error toast is shown before the fields are filled.
        Radio94783.access$showErrorToast(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio94783.access$removeTrackInfoUnavailable(radio);
        // showingTrackInfo is set before showDialog(2), matching TrackInfoLoadCallback.
        radio.showingTrackInfo = true;
        // show the track info dialog
        radio.showDialog(2);
    }
}
