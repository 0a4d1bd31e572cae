/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Radio94782 radio;

    TrackInfoErrorToast(Radio94782 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        (Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)).show();
    }
}
