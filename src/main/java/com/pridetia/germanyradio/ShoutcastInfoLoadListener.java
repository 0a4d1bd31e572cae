package com.pridetia.germanyradio;

/**
 * Passes loaded Shoutcast info for a playlist item on to the radio
 * activity and keeps the page returned by failed loads.
 */
final class ShoutcastInfoLoadListener implements ShoutcastInfoTask.ResultListener {

	/**
	 * Radio activity that receives the loaded Shoutcast info.
	 */
	final Radio94796 radio;
	
	final AudioItem item;
	
	/**
	 * Initializes this result listener with the activity and the playlist item.
	 * @param radio the activity
	 * @param item the playlist item
	 */
	ShoutcastInfoLoadListener(Radio94796 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	/**
	 * Only progress statuses -3 and -1 keep the returned page in lastBadHtml. All other statuses
	 * are ignored.
	 */
	@Override
	public void onError(String html, int progressStatus) {
		switch (progressStatus) {
			case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE: 
			case ShoutcastInfoTask.ERROR_BAD_URL: {
				radio.lastBadHtml = html;
				break;
			}
		}
	}
}
