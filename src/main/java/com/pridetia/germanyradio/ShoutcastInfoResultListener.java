/*
 * Passes the outcome of a Shoutcast info lookup for one audio item back to its Radio94800 owner. A
 * result goes to showTrackInfo together with that item.
 */
package com.pridetia.germanyradio;

final class ShoutcastInfoResultListener implements ShoutcastInfoTask.ResultListener {
	final Radio94800 owner;
	final AudioItem item;
	
	ShoutcastInfoResultListener(final Radio94800 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only the responses of failures with codes -3 and -1 are kept.
		if((code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE) || (code == ShoutcastInfoTask.ERROR_BAD_URL)) {
			// Any other error code leaves the earlier lastBadHtml value in place.
			owner.lastBadHtml = html;
		}
	}
}
