/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94775$18 implements Runnable {
    Radio94775$18(final Radio94775 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio94775 radio;
}
