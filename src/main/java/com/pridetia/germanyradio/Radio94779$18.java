/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94779$18 implements Runnable {
	final Radio94779 radio;
	
	Radio94779$18(Radio94779 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
