/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94792$18
        implements Runnable
{
    final Radio94792 radio;

    Radio94792$18(Radio94792 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
