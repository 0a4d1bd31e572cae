package com.pridetia.germanyradio;

/**
 * Passes the results of a Shoutcast lookup back to the activity, tied to the item that was playing
 * when the lookup began.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
	ShoutcastResultListener(Radio94797 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio94797.showTrackInfo(this.radio, this.item, info); 
	} 
	
	// Only error codes -3 and -1 keep the invalid HTML:
	@Override
	public final void onError(String invalidHtml, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = invalidHtml;
		}
	}
	
	final Radio94797 radio;
	final AudioItem item;
}
