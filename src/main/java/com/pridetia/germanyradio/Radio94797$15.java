/*
 * Listener for a ShoutcastInfoTask tied to one AudioItem. A result goes to the radio's
 * showTrackInfo with that item, and only the not-status-page and bad-URL errors store the rejected
 * HTML in lastBadHtml; other errors are ignored.
 */
package com.pridetia.germanyradio;

final class Radio94797$15 implements ShoutcastInfoTask.ResultListener {
	Radio94797$15(Radio94797 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info); 
	} 
	
	// Only error codes -3 and -1 keep the invalid HTML:
	@Override
	public final void onError(String invalidHtml, int errorCode) {
		if(errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_BAD_URL) {
			this.radio.lastBadHtml = invalidHtml;
		}
	}
	
	final Radio94797 radio;
	final AudioItem item;
}
