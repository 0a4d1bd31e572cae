/*
 * Runnable that removes dialog 3 and shows a long toast from the unable_to_get_track_info string,
 * leaving the track-info fields and pending state untouched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94781$18
    implements Runnable
{
    private final Radio94781 radio;

    Radio94781$18(Radio94781 radio1)
    {
        super();
        radio = radio1;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
