/*
 * Handles a track info callback. It removes dialog 3, clears the pending task fields on radio and
 * fills the track info fields from the item and the TrackInfo, using empty strings when that is
 * null. It then resets the scroll and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94794$16 implements TrackInfoCallback {
    final Radio94794 radio;
    final AudioItem itm;

    Radio94794$16(final Radio94794 outer, final AudioItem ai) {
        radio = outer;
        itm = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = itm.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = itm.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
