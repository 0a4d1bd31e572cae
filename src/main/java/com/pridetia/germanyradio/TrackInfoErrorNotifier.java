/*
 * Closes dialog 3 on the radio activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Radio94796 radio;

    TrackInfoErrorNotifier(Radio94796 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
