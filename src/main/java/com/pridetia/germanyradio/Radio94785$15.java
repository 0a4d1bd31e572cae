/*
 * Receives the ShoutcastInfoTask result for one AudioItem and passes it to radio.showTrackInfo,
 * and keeps the error message in lastErrorHtml only for ERROR_NOT_STATUS_PAGE or ERROR_BAD_URL
 * errors.
 */
package com.pridetia.germanyradio;

final class Radio94785$15 implements ShoutcastInfoTask.ResultListener {
	final Radio94785 radio;
	final AudioItem item;

	Radio94785$15(Radio94785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo listenerStats) {
		this.radio.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE ||
				errorCode == ShoutcastInfoTask.ERROR_BAD_URL) {
			radio.lastErrorHtml = message;
		}
	}
}
