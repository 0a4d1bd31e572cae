package com.pridetia.germanyradio;

import android.widget.Toast;

    /**
     * The Class Radio94788$18.
     */
    final class Radio94788$18 implements Runnable {

        /**
         * Instantiates a new track info error runnable.
         */
        Radio94788$18(Radio94788 r) {
            radio = r;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Removes dialog 3 before reporting the error. Toast needs a thread with a Looper, so
            // this has to run on one such as the UI thread.
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        final Radio94788 radio;

    }
