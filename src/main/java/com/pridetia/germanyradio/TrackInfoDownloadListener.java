package com.pridetia.germanyradio;

// Passes downloaded listener stats on to the radio and keeps the result of failed downloads
final class TrackInfoDownloadListener implements ShoutcastInfoTask.ResultListener
{
	private final Radio94780 radio;
	private final AudioItem item;
	
	
	
	TrackInfoDownloadListener(Radio94780 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	
	
	@Override public final void onResult(ShoutcastInfo stats)
	{
        radio.showTrackInfo(item, stats);
	}

	
	
	/**
	 * Only error codes -3 and -1 keep the result in lastBadHtml. Other codes are ignored.
	 */
	@Override public final void onError(String result, int errorCode)
	{
        if(errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_BAD_URL)
        {
            radio.lastBadHtml = result;
        }
	}
}
