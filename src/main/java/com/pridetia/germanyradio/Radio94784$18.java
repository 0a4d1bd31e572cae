package com.pridetia.germanyradio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the radio.
 */
final class Radio94784$18 implements Runnable {

    final com.pridetia.germanyradio.Radio94784 radio;

    Radio94784$18(com.pridetia.germanyradio.Radio94784 radio) {

        super();

        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
