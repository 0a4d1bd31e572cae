/*
 * Receives the outcome of a Shoutcast info request for one audio item and hands the result to the
 * radio activity. On an error it stores the returned text there.
 */
package com.pridetia.germanyradio;

final class Radio94777ResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio94777 radio;
	final AudioItem item;

	Radio94777ResultListener(final Radio94777 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String result, final int errorCode) {
		// Only these two error codes store the returned text in lastFailedHtml. Any other code is
		// ignored.
		if (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE) {
			radio.lastFailedHtml = result;
        }else if(errorCode == ShoutcastInfoTask.ERROR_BAD_URL)
        {
        	radio.lastFailedHtml = result;
        }
	}
}
