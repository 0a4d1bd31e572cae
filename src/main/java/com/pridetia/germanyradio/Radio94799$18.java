/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94799$18 implements Runnable {
	final Radio94799 radio;

	Radio94799$18(Radio94799 radio94799) {
		radio = radio94799;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
