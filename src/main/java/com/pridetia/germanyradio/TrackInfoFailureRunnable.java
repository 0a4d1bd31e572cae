package com.pridetia.germanyradio;

import android.widget.Toast;

/** Tells the user that track info could not be retrieved */
final class TrackInfoFailureRunnable implements Runnable {
	final Radio94778 radio;

	/**
	 * Create a TrackInfoFailureRunnable
	 * @param radio A valid Radio94778 instance
	 */
	TrackInfoFailureRunnable(Radio94778 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed on this failure path too, as on the success paths, before the toast
		// is shown.
		radio.removeDialog(3);

		Toast message = Toast.makeText(radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		message.show();

	}
}
