/*
 * Removes dialog 3 from the given Radio94795 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94795$18 implements Runnable {
	private final Radio94795 radio;
	
	public Radio94795$18(Radio94795 radio) {
		this.radio = radio;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
