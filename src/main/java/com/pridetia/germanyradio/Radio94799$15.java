package com.pridetia.germanyradio;

final class Radio94799$15 implements ShoutcastInfoTask.ResultListener {
	final Radio94799 this$0;
	final AudioItem val$a;
	
	Radio94799$15(Radio94799 radio94799, AudioItem a) {
		this$0 = radio94799;
		val$a = a;
	}
	
	@Override
	public final void onResult(ShoutcastInfo aListenerStats) {
		this$0.showTrackInfo(val$a, aListenerStats);
	}
	
	@Override
	public final void onError(String aUrl, int anError) {
		// Only error codes -3 and -1 record the URL in lastBadUrl. Other errors are ignored.
		if (anError == -3 || anError == -1) {
			this$0.lastBadUrl = aUrl;
		}
	}
}
