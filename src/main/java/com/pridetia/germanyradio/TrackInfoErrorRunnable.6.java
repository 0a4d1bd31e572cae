package com.pridetia.germanyradio;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio94801 owner;
	
	TrackInfoErrorRunnable(Radio94801 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// owner is the Toast's Context, so it must still be usable when this runs.
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
