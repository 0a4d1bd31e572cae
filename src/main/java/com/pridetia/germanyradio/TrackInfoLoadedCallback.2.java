package com.pridetia.germanyradio;

final class TrackInfoLoadedCallback implements
            TrackInfoCallback {
        final Radio94788 radio;

        final AudioItem item;

        TrackInfoLoadedCallback(Radio94788 r, AudioItem i) {
            this.radio = r;
            this.item = i;
        }

        @Override
        public final void onTrackInfo(
                TrackInfo trackInfo) {
            // Dialog 3 is removed and the fetch thread stopped before dialog 2 opens. This keeps
            // both dialogs from showing at once.
            radio.removeDialog(3);
            radio.stopTrackInfoFetchThread();
            // Title and description always come from the item, never from trackInfo.
            radio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blank.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Cleared on every call so Shoutcast text from an earlier display is not shown.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showTrackInfoImage();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
    }
