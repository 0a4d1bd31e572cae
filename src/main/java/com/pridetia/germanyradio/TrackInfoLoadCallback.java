/*
 * Receives a track-info lookup for one item, closes the loading dialog and clears the pending
 * request. It copies title and description from the item and artist, album and year from the
 * result, then shows the track info dialog.
 */
package com.pridetia.germanyradio;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio94783 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio94783 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // close the loading dialog
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;

        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked instead of
        // keeping a previous track's values.
        boolean hadTrackInfo = (info != null);
        if (hadTrackInfo) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always emptied on this path, whether or not info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // show the track info dialog
        radio.showDialog(2);
    }
}
