package com.pridetia.germanyradio;

/** Results when getting track info from a Shoutcast server */
final class TrackInfoResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio94778 radio;
	final AudioItem item;

	/**
	 * Create a TrackInfoResultListener
	 *
	 * @param radio A valid Radio94778 instance
	 * @param item The audio item whose track info is requested
	 */
	TrackInfoResultListener(Radio94778 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		// Forwards the result together with the item it was requested for.
		this.radio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int responseCode) {
		// Only these failure codes remember the URL
		switch (responseCode) {
		// -3 and -1 share the assignment; no break is needed because this is the last case.
		case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
		case ShoutcastInfoTask.ERROR_BAD_URL:
			radio.lastFailedUrl = url;
		}
	}
}
