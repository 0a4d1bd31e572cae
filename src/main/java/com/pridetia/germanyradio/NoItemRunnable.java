package com.pridetia.germanyradio;

import android.widget.Toast;

/**
 * Removes the dialog that got track info and displays a toast
 * giving an error message.
 *
 */

final class NoItemRunnable implements Runnable
{
    final Radio94791 radio;


    NoItemRunnable(final Radio94791 radio)
    {
        this.radio = radio;
    } // NoItemRunnable()

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so that it does not stay open behind the error toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    } // run()

} // NoItemRunnable
