/*
 * Passes a Shoutcast info result for one item to showTrackInfo; two error kinds instead record the
 * URL.
 */
package com.pridetia.germanyradio;

final class Radio94799$15 implements ShoutcastInfoTask.ResultListener {
	final Radio94799 radio;
	final AudioItem item;
	
	Radio94799$15(Radio94799 radio94799, AudioItem a) {
		radio = radio94799;
		item = a;
	}
	
	@Override
	public final void onResult(ShoutcastInfo aListenerStats) {
		radio.showTrackInfo(item, aListenerStats);
	}
	
	@Override
	public final void onError(String aUrl, int anError) {
		// Other error codes are ignored and leave lastBadUrl unchanged.
		if (anError == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || anError == ShoutcastInfoTask.ERROR_BAD_URL) {
			radio.lastBadUrl = aUrl;
		}
	}
}
