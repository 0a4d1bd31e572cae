/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * trackInfo* fields unchanged.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

/**
 * Generic track info error handler
 */
final class Radio94793$18 implements Runnable {
    final Radio94793 radio;

    Radio94793$18(Radio94793 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
