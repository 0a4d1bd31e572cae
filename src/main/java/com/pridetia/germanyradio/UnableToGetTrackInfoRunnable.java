/*
 * Runnable that removes dialog 3 from the radio and shows a long toast saying track info could not
 * be fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	UnableToGetTrackInfoRunnable(Radio94797 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} 
	
	final Radio94797 radio;
}
