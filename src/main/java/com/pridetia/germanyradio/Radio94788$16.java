/*
 * Fills the track-info fields of the given Radio94788 from a lookup result and then opens dialog
 * 2.
 */
package com.pridetia.germanyradio;

final class Radio94788$16 implements
            TrackInfoCallback {
        final Radio94788 radio;

        final AudioItem item;

        Radio94788$16(Radio94788 r, AudioItem i) {
            this.radio = r;
            this.item = i;
        }

        @Override
        public final void onTrackInfo(
                TrackInfo trackInfo) {
            // Dialog 3 is removed and the lookup dropped before dialog 2 opens. This keeps
            // both dialogs from showing at once.
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with empty artist, album and year, while title
            // and description come from the item.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The shoutcast text is always cleared and the scroll position reset to the top.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
