/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, leaving the radio's
 * trackInfo fields unchanged.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94786$18
    implements Runnable
{

    final Radio94786 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio94786$18(Radio94786 radio)
    {
        this.radio = radio;
    }
}
