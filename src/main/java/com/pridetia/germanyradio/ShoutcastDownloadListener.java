/*
 * Receives ShoutcastInfoTask results for one item: a success passes the item and results to
 * radio.showTrackInfo. An ERROR_NOT_STATUS_PAGE or ERROR_BAD_URL stores the returned html in
 * radio.lastBadHtml, and any other error reason is ignored.
 */
package com.pridetia.germanyradio;

final class ShoutcastDownloadListener implements ShoutcastInfoTask.ResultListener {
	
	final Radio94795 radio;
	final AudioItem item;


    ShoutcastDownloadListener(final Radio94795 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo results) {
		radio.showTrackInfo(item, results);
	}

	@Override
	public final void onError(final String html, final int reason) {
		switch (reason) {
			case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			case ShoutcastInfoTask.ERROR_BAD_URL:
				radio.lastBadHtml = html;
				break;
		}
	}
}
