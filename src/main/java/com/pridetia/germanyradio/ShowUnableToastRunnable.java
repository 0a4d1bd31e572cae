/*
 * Ends a failed track-info fetch by closing the loading dialog and showing a long toast saying the
 * track info could not be obtained.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class ShowUnableToastRunnable implements Runnable {
    final Radio94783 radio;

    ShowUnableToastRunnable(Radio94783 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // close the loading dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
