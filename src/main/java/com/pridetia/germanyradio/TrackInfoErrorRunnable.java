package com.pridetia.germanyradio;

import android.widget.Toast;

// Removes the track info lookup dialog and displays an error message
final class TrackInfoErrorRunnable implements Runnable
{
	private final Radio94780 radio;
	
	
	
	TrackInfoErrorRunnable(Radio94780 radio)
	{
		this.radio = radio;
	}
	
	
	
	/**
	 * Only dismisses dialog 3 and shows a long toast. No track info fields change.
	 */
	@Override public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
}
