/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94774$18 implements Runnable {
    final Radio94774 radio;

    Radio94774$18(Radio94774 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
