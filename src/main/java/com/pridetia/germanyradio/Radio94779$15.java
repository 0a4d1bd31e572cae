/*
 * Receives the Shoutcast lookup result for one AudioItem: a result is shown through the radio's
 * showTrackInfo, and some errors store their message in lastBadHtml.
 */
package com.pridetia.germanyradio;

final class Radio94779$15 implements ShoutcastInfoTask.ResultListener {
	final Radio94779 radio;
	final AudioItem item;
	Radio94779$15(Radio94779 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcast) {
		radio.showTrackInfo(item,shoutcast);
	}

	@Override
	public final void onError(String error, int id) {
		// Only these two error ids store the message; any other id is ignored.
		switch (id) {
			case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
			case ShoutcastInfoTask.ERROR_BAD_URL:
				radio.lastBadHtml = error;
				break;
		}
	}
}
