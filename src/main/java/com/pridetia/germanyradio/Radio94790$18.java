/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, leaving the track-info
 * fields unchanged.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94790$18 implements Runnable {

    final Radio94790 radio;

    Radio94790$18(Radio94790 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
