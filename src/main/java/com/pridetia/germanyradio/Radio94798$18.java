/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94798$18 implements Runnable {

    final Radio94798 radio;


    Radio94798$18(Radio94798 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
