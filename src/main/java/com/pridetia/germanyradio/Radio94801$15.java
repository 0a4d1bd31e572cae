/*
 * Handles the result of a Shoutcast lookup for one audio item. A successful result is handed,
 * together with that item, to the owner's showTrackInfo.
 */
package com.pridetia.germanyradio;

final class Radio94801$15 implements ShoutcastInfoTask.ResultListener
{
	final Radio94801 owner;
	final AudioItem item;
	
	Radio94801$15(Radio94801 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item captured at construction is used, so the result stays tied to the track the
		// lookup began for.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message in owner.lastBadHtml. Other errors are dropped.
		if(errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == ShoutcastInfoTask.ERROR_BAD_URL) owner.lastBadHtml = errorMessage;
	}
}
