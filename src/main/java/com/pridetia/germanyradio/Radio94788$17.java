/*
 * Opens dialog 2 showing only the item's title and description, with artist, album, year and
 * shoutcast text cleared and the scroll position reset.
 */
package com.pridetia.germanyradio;

    /**
     * The Class Radio94788$17.
     */
    final class Radio94788$17 implements Runnable {

        /**
         * Instantiates a new show track info runnable.
         */
        Radio94788$17(Radio94788 r, AudioItem i) {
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
            // Dialog 3 is removed and the pending lookup dropped first, the same steps
            // Radio94788$16 takes before opening dialog 2.
            radio.removeDialog(3);
            radio.pendingTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        /**
         * The item.
         */
        final AudioItem item;

        final Radio94788 radio;

    }
