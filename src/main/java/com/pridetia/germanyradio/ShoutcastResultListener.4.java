package com.pridetia.germanyradio;

final class ShoutcastResultListener implements ResultListener
{
	final Radio94801 owner;
	final AudioItem item;
	
	ShoutcastResultListener(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message in owner.lastBadHtml. Other errors are dropped.
		if(errorCode == -3 || errorCode == -1) owner.lastBadHtml = errorMessage;
	}
}
