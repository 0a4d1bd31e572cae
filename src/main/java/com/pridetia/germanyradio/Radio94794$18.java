/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over radio.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94794$18 implements Runnable {
    final Radio94794 radio;

    Radio94794$18(final Radio94794 outer) {
        radio = outer;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
