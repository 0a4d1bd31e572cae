/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved; no other state
 * changes.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94789$18 implements Runnable {
    final Radio94789 radio;

    Radio94789$18(Radio94789 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
