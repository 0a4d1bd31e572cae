package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94799$18 implements Runnable {
	final Radio94799 this$0;

	Radio94799$18(Radio94799 radio94799) {
		this$0 = radio94799;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast reports that track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
