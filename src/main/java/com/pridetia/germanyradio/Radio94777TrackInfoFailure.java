/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast with the
 * failure message.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94777TrackInfoFailure implements Runnable {
	private final Radio94777 radio;
	
	Radio94777TrackInfoFailure(final Radio94777 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		// Removes the progress dialog and notifies the user.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
