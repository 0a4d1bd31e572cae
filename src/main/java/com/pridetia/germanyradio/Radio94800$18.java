/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94800$18 implements Runnable {
	final Radio94800 owner;
	
	Radio94800$18(final Radio94800 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
