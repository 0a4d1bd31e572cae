package com.pridetia.germanyradio;

    /**
     * The Class ShowTrackInfoRunnable.
     */
    final class ShowTrackInfoRunnable implements Runnable {

        /**
         * Instantiates a new show track info runnable.
         */
        ShowTrackInfoRunnable(Radio94788 r, AudioItem i) {
            radio = r;
            item = i;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Opens the dialog with only the item's title and description. The other fields are
            // blanked so values from an earlier track do not remain.
            radio.removeDialog(3);
            radio.stopTrackInfoFetchThread();
            // Runs before the fields below are set. TrackInfoLoadedCallback sets the fields first.
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.showTrackInfoImage();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        /**
         * The item.
         */
        final AudioItem item;

        final Radio94788 radio;

    }
