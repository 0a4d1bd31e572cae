/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem: station stats go to
 * radio.showTrackInfo together with that item, while an error may keep its text in
 * radio.lastBadHtml.
 */
package com.pridetia.germanyradio;

final class Radio94802$15 implements ShoutcastInfoTask.ResultListener {
	final Radio94802 radio;
    final AudioItem item;
	
	Radio94802$15(Radio94802 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}
	
	
	@Override
	 public final void onResult(ShoutcastInfo stats) {
	        radio.showTrackInfo(item, stats);
	    }
	
	
	
	@Override
	 public final void onError(String s, int i) {
	        // Only these two codes keep the response text
	        if (i != ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE && i != ShoutcastInfoTask.ERROR_BAD_URL) {
	            return;
	        }
	        radio.lastBadHtml = s;
	    }
}
